/*
 * Backs the app detail screen with LiveData streams for the app's details, reviews, download
 * stats, safety report, subscription, likes and a file download, all fed from AppRepository calls
 * launched in viewModelScope. Every write uses postValue, so any thread may call in, but values
 * posted in quick succession can merge and observers may see only the last. Several operations
 * write to the single error stream. Subscription and like toggles depend on the caller passing in
 * the current state, usually read from isSubscribed or isLiked. startDownload hands the request to
 * AppDownloadManager and mirrors its progress flow into the download streams.
 */
package com.eltetor.zhshop.ui.detail

import android.app.DownloadManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.eltetor.zhshop.data.model.AppDetail
import com.eltetor.zhshop.data.model.DownloadStatsResponse
import com.eltetor.zhshop.data.model.Review
import com.eltetor.zhshop.data.model.SafetyReportResponse
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.util.AppDownloadManager
import com.eltetor.zhshop.util.ZHSettings
import kotlinx.coroutines.launch

/**
 * 应用详情ViewModel
 * 注意：使用 postValue 确保从任意线程调用都安全
 */
class AppDetailViewModel(
    private val repository: AppRepository
) : ViewModel() {

    /**
     * Updated only when a successful response carries non-null data, so a failed reload keeps the
     * previous app shown.
     */
    private val _app = MutableLiveData<AppDetail?>()
    val app: LiveData<AppDetail?> = _app

    private val _reviews = MutableLiveData<List<Review>>()
    val reviews: LiveData<List<Review>> = _reviews

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Shared by details loading, subscription and like toggles, reporting, reviewing and
     * downloading, so observers can tell the source only from the message text.
     */
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    // 下载进度
    private val _downloadProgress = MutableLiveData<Int>()
    val downloadProgress: LiveData<Int> = _downloadProgress

    // 是否正在下载中
    private val _isDownloading = MutableLiveData<Boolean>()
    val isDownloading: LiveData<Boolean> = _isDownloading

    // 下载是否完成
    private val _isDownloadComplete = MutableLiveData<Boolean>()
    val isDownloadComplete: LiveData<Boolean> = _isDownloadComplete

    // 举报提交成功
    private val _reportSuccess = MutableLiveData<String?>()
    val reportSuccess: LiveData<String?> = _reportSuccess

    // 评价提交成功
    private val _reviewSuccess = MutableLiveData<String?>()
    val reviewSuccess: LiveData<String?> = _reviewSuccess

    // 下载统计
    private val _downloadStats = MutableLiveData<DownloadStatsResponse?>()
    val downloadStats: LiveData<DownloadStatsResponse?> = _downloadStats

    // 安全报告
    private val _safetyReport = MutableLiveData<SafetyReportResponse?>()
    val safetyReport: LiveData<SafetyReportResponse?> = _safetyReport

    // 订阅状态（null=未确定, true=已订阅, false=未订阅）
    private val _isSubscribed = MutableLiveData<Boolean?>()
    val isSubscribed: LiveData<Boolean?> = _isSubscribed

    // 订阅操作结果消息
    private val _subscribeMessage = MutableLiveData<String?>()
    val subscribeMessage: LiveData<String?> = _subscribeMessage

    // 点赞状态
    private val _isLiked = MutableLiveData<Boolean?>()
    val isLiked: LiveData<Boolean?> = _isLiked

    // 点赞数
    private val _likeCount = MutableLiveData<Int?>()
    val likeCount: LiveData<Int?> = _likeCount

    // 点赞操作结果消息
    private val _likeMessage = MutableLiveData<String?>()
    val likeMessage: LiveData<String?> = _likeMessage

    // 下载状态跟踪
    private var lastDownloadId: Long = -1
    /**
     * Holds the name after the optional prefix is added. setLastFileName can overwrite it without
     * starting a download.
     */
    private var lastFileName: String = ""

    fun getLastFileName(): String = lastFileName

    fun setLastFileName(name: String) {
        lastFileName = name
    }

    /**
     * Clears only the two flags. The progress value and lastDownloadId keep their last values.
     */
    fun resetDownloadState() {
        _isDownloadComplete.postValue(false)
        _isDownloading.postValue(false)
    }

    fun setDownloading(downloading: Boolean) {
        _isDownloading.postValue(downloading)
    }

    fun setDownloadProgress(progress: Int) {
        _downloadProgress.postValue(progress)
    }

    fun setDownloadComplete(complete: Boolean) {
        _isDownloadComplete.postValue(complete)
    }

    /**
     * The loading flag is posted before the coroutine starts. Details and reviews are then fetched
     * one after the other. A non-successful details response still lets the reviews request run,
     * but an exception from the details call skips the reviews request.
     */
    fun loadAppDetails(appId: String) {
        _isLoading.postValue(true)
        viewModelScope.launch {
            try {
                // 加载应用详情
                val response = repository.getAppDetails(appId)
                if (response.isSuccessful) {
                    response.body()?.data?.let {
                        _app.postValue(it)
                    }
                }

                // 加载评价
                val reviewsResponse = repository.getReviews(appId)
                if (reviewsResponse.isSuccessful) {
                    reviewsResponse.body()?.let {
                        // The reviews body is read directly for its list, without the data wrapper
                        // that the details response uses.
                        _reviews.postValue(it.list)
                    }
                }
            } catch (e: Exception) {
                _error.postValue(e.message ?: "未知错误")
            } finally {
                // Runs on success, on failure and on coroutine cancellation, so the loading flag
                // cannot stay true.
                _isLoading.postValue(false)
            }
        }
    }

    /**
     * The days value is passed straight to the repository, defaulting to 30. Errors are silently
     * ignored, while a successful response with no data posts null and clears earlier stats.
     */
    fun loadDownloadStats(appId: String, days: Int = 30) {
        viewModelScope.launch {
            try {
                val response = repository.getDownloadStats(appId, days)
                if (response.isSuccessful) {
                    _downloadStats.postValue(response.body()?.data)
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Same pattern as the stats load: exceptions are dropped, and a successful empty body clears
     * the report.
     */
    fun loadSafetyReport(appId: String) {
        viewModelScope.launch {
            try {
                val response = repository.getSafetyReport(appId)
                if (response.isSuccessful) {
                    _safetyReport.postValue(response.body()?.data)
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Failures leave the current value untouched and post no error.
     */
    fun loadSubscribeStatus(token: String, appId: String) {
        viewModelScope.launch {
            try {
                val response = repository.getSubscribeStatus(token, appId)
                if (response.isSuccessful) {
                    _isSubscribed.postValue(response.body()?.data?.subscribed)
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * The flag chooses the endpoint and the fallback texts. For example, true calls
     * unsubscribeApp; a success with no server message posts "已取消订阅", and an HTTP failure posts
     * "取消订阅失败".
     */
    fun toggleSubscription(token: String, appId: String, currentlySubscribed: Boolean) {
        viewModelScope.launch {
            try {
                val response = if (currentlySubscribed) {
                    repository.unsubscribeApp(token, appId)
                } else {
                    repository.subscribeApp(token, appId)
                }
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    _isSubscribed.postValue(data?.subscribed)
                    _subscribeMessage.postValue(data?.message ?: if (currentlySubscribed) "已取消订阅" else "订阅成功")
                } else {
                    _error.postValue(if (currentlySubscribed) "取消订阅失败" else "订阅失败")
                }
            } catch (e: Exception) {
                _error.postValue("操作失败: ${e.message}")
            }
        }
    }

    /**
     * Fire-and-forget: the response is not inspected and no state is posted.
     */
    fun recordDownload(appId: String) {
        viewModelScope.launch {
            try {
                repository.recordDownload(appId)
            } catch (_: Exception) { }
        }
    }

    /**
     * A non-successful response puts the HTTP status into the message, so a 403 becomes "举报失败:
     * 403".
     */
    fun reportApp(appId: String, reason: String) {
        viewModelScope.launch {
            try {
                val response = repository.reportApp(appId, reason)
                if (response.isSuccessful) {
                    val message = response.body()?.data?.message ?: "举报已提交"
                    _reportSuccess.postValue(message)
                } else {
                    _error.postValue("举报失败: ${response.code()}")
                }
            } catch (e: Exception) {
                _error.postValue("举报出错: ${e.message}")
            }
        }
    }

    /**
     * After a successful submit, loadAppDetails runs as a separate coroutine. It reloads both
     * details and reviews and toggles isLoading, so the new review appears.
     */
    fun submitReview(token: String, appId: String, rating: Int, comment: String) {
        viewModelScope.launch {
            try {
                val response = repository.submitReview(token, appId, rating, comment)
                if (response.isSuccessful) {
                    val message = response.body()?.data?.message ?: "评价已提交"
                    _reviewSuccess.postValue(message)
                    // 重新加载评价列表
                    loadAppDetails(appId)
                } else {
                    _error.postValue("提交评价失败: ${response.code()}")
                }
            } catch (e: Exception) {
                _error.postValue("提交评价出错: ${e.message}")
            }
        }
    }

    /**
     * Failures here are only logged and never reach the error stream, so the like state simply
     * stays as it was.
     */
    fun loadLikeStatus(token: String, appId: String) {
        viewModelScope.launch {
            try {
                android.util.Log.d("AppDetailVM", "loadLikeStatus: appId=$appId")
                val response = repository.getLikeStatus(token, appId)
                android.util.Log.d("AppDetailVM", "loadLikeStatus: code=${response.code()}, isSuccessful=${response.isSuccessful}")
                if (response.isSuccessful) {
                    val body = response.body()
                    android.util.Log.d("AppDetailVM", "loadLikeStatus: body=$body, data=${body?.data}")
                    val data = body?.data
                    _isLiked.postValue(data?.liked)
                    _likeCount.postValue(data?.likeCount)
                } else {
                    // Reading the error body consumes it. It is used only for the log line.
                    val errorBody = response.errorBody()?.string()
                    android.util.Log.e("AppDetailVM", "loadLikeStatus failed: $errorBody")
                }
            } catch (e: Exception) {
                android.util.Log.e("AppDetailVM", "loadLikeStatus exception", e)
            }
        }
    }

    /**
     * Mirrors toggleSubscription. The flag picks unlikeApp or likeApp, the server's liked and
     * likeCount replace local state, and fallback messages depend on the flag.
     */
    fun toggleLike(token: String, appId: String, currentlyLiked: Boolean) {
        viewModelScope.launch {
            try {
                android.util.Log.d("AppDetailVM", "toggleLike: appId=$appId, currentlyLiked=$currentlyLiked")
                val response = if (currentlyLiked) {
                    repository.unlikeApp(token, appId)
                } else {
                    repository.likeApp(token, appId)
                }
                android.util.Log.d("AppDetailVM", "toggleLike: code=${response.code()}, isSuccessful=${response.isSuccessful}")
                if (response.isSuccessful) {
                    val body = response.body()
                    android.util.Log.d("AppDetailVM", "toggleLike: body=$body, data=${body?.data}")
                    val data = body?.data
                    _isLiked.postValue(data?.liked)
                    _likeCount.postValue(data?.likeCount)
                    _likeMessage.postValue(data?.message ?: if (currentlyLiked) "已取消点赞" else "点赞成功")
                } else {
                    val errorBody = response.errorBody()?.string()
                    android.util.Log.e("AppDetailVM", "toggleLike failed: $errorBody")
                    _error.postValue(if (currentlyLiked) "取消点赞失败" else "点赞失败")
                }
            } catch (e: Exception) {
                android.util.Log.e("AppDetailVM", "toggleLike exception", e)
                _error.postValue("操作失败: ${e.message}")
            }
        }
    }

    /**
     * The start request runs synchronously on the caller's thread. Only progress collection is
     * asynchronous.
     */
    fun startDownload(
        downloadManager: AppDownloadManager,
        url: String,
        fileName: String
    ) {
        // 如果开启了"下载自动重命名"设置且文件名尚无前缀，给文件名加上前缀 "zhshop_"
        val finalFileName = if (ZHSettings.autoRenameDownload && !fileName.startsWith("zhshop_")) {
            "zhshop_$fileName"
        } else {
            fileName
        }

        // startDownload 返回 Long：>0 成功，<=0 失败
        lastDownloadId = downloadManager.startDownload(url, finalFileName)
        // Stored even when the start fails, so getLastFileName reflects the latest attempt.
        lastFileName = finalFileName

        // A rejected request posts both flags false and an error, and no progress collection is
        // started.
        if (lastDownloadId <= 0) {
            // 下载失败
            _isDownloading.postValue(false)
            _isDownloadComplete.postValue(false)
            _error.postValue("下载请求被系统拒绝，请重试")
            return
        }

        // 下载开始
        _isDownloading.postValue(true)
        _isDownloadComplete.postValue(false)

        // 持续监听下载进度
        viewModelScope.launch {
            downloadManager.getDownloadProgress(lastDownloadId).collect { progress ->
                _downloadProgress.postValue(progress.progress)

                if (progress.status == DownloadManager.STATUS_SUCCESSFUL) {
                    // 下载完成
                    _isDownloading.postValue(false)
                    _isDownloadComplete.postValue(true)
                } else if (progress.status == DownloadManager.STATUS_FAILED) {
                    // 下载失败
                    _isDownloading.postValue(false)
                    _isDownloadComplete.postValue(false)
                    _error.postValue("下载失败，请检查网络后重试")
                }
                // PENDING,RUNNING,PAUSED 状态都等待，不操作
            }
        }
    }

    /**
     * Needed because the ViewModel takes a repository in its constructor. Any requested class to
     * which AppDetailViewModel can be assigned gets a new instance built with that repository.
     */
    class Factory(private val repository: AppRepository) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(AppDetailViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return AppDetailViewModel(repository) as T
            }
            // Any other requested class is rejected here instead of being built.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
