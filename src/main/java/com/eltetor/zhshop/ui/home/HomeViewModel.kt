/*
 * Holds the home screen's state (apps, categories, announcements, ads, a loading flag and an error
 * message), each as a private MutableLiveData exposed as read-only LiveData. Creating the
 * ViewModel starts the announcement, ad and category loads and records a visitor; the app list
 * loads only when fetchApps is called. Each load calls the repository in viewModelScope, checks
 * HTTP success and then the body's data, and writes the result to LiveData on the main thread.
 * fetchApps remembers the last category and keyword, so calling it with no arguments repeats the
 * previous query. Factory builds the ViewModel around a given repository.
 */
package com.eltetor.zhshop.ui.home

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.eltetor.zhshop.data.model.Ad
import com.eltetor.zhshop.data.model.Announcement
import com.eltetor.zhshop.data.model.App
import com.eltetor.zhshop.data.model.Category
import com.eltetor.zhshop.data.repository.AppRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * 首页ViewModel：管理商店列表数据
 */
class HomeViewModel(
    private val repository: AppRepository
) : ViewModel() {

    companion object {
        private const val TAG = "HomeVM"
    }

    private val _apps = MutableLiveData<List<App>>()
    val apps: LiveData<List<App>> = _apps

    private val _categories = MutableLiveData<List<Category>>()
    val categories: LiveData<List<Category>> = _categories

    private val _announcements = MutableLiveData<List<Announcement>>()
    val announcements: LiveData<List<Announcement>> = _announcements

    private val _ads = MutableLiveData<List<Ad>>()
    val ads: LiveData<List<Ad>> = _ads

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    /**
     * The last filter fetchApps used, where null means no filter; fetchApps reads both as its
     * default arguments, so fetchApps() reuses them.
     */
    private var currentCategoryId: String? = null
    private var currentKeyword: String? = null

    // CoroutineExceptionHandler 捕获被吞掉的异常（避免 viewModelScope 异常导致进程崩溃）
    private val safeHandler = CoroutineExceptionHandler { _, exception ->
        Log.e(TAG, "Coroutine crashed (caught): ", exception)
    }

    /**
     * These four calls each launch their own coroutine, so they run side by side and may finish in
     * any order.
     */
    init {
        fetchAnnouncements()
        fetchAds()
        fetchCategories()
        recordVisitor()
    }

    /**
     * 记录访客
     */
    fun recordVisitor() {
        // The repository result is not read; a failure is only logged and never reaches error.
        viewModelScope.launch(safeHandler) {
            try {
                repository.recordVisitor()
            } catch (e: Exception) {
                Log.e(TAG, "recordVisitor error", e)
            }
        }
    }

    /**
     * 加载公告
     */
    fun fetchAnnouncements() {
        viewModelScope.launch(safeHandler) {
            try {
                val response = repository.getAnnouncements()
                Log.d(TAG, "announcements: HTTP ${response.code()}, body=${response.body()}")
                if (response.isSuccessful) {
                    // A successful response whose data is null leaves the current announcements as
                    // they were.
                    response.body()?.data?.let { list ->
                        _announcements.value = list
                        Log.d(TAG, "announcements loaded: ${_announcements.value?.size}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "fetchAnnouncements error", e)
            }
        }
    }

    /**
     * 加载广告
     */
    fun fetchAds() {
        viewModelScope.launch(safeHandler) {
            try {
                // Asks only for ads of type "banner"; an HTTP failure here is silent, and only a
                // thrown exception sets error.
                val response = repository.getAds("banner")
                Log.d(TAG, "ads: HTTP ${response.code()}, body=${response.body()}")
                if (response.isSuccessful) {
                    response.body()?.data?.let { list ->
                        _ads.value = list
                        Log.d(TAG, "ads loaded: ${_ads.value?.size}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "fetchAds error", e)
                _error.value = "广告加载失败: ${e.message}"
            }
        }
    }

    /**
     * 拉取分类
     * 自动在开头插入"全部"选项
     */
    fun fetchCategories() {
        viewModelScope.launch(safeHandler) {
            try {
                val response = repository.getCategories()
                Log.d(TAG, "categories: HTTP ${response.code()}, body=${response.body()}")
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    if (apiResponse?.data != null) {
                        val list = apiResponse.data
                        Log.d(TAG, "categories list size: ${list?.size}")
                        // The "all" entry always comes first. For example, three server categories
                        // give a list of four, and choosing "all" later makes fetchApps send no
                        // category filter.
                        val combined = mutableListOf(Category("all", "全部", 0))
                        if (list != null) combined.addAll(list)
                        _categories.value = combined
                        Log.d(TAG, "categories total with 'all': ${combined.size}")
                    } else {
                        val msg = apiResponse?.message ?: "分类加载失败"
                        Log.w(TAG, msg)
                        _error.value = msg
                    }
                } else {
                    // A non-2xx status sets error and leaves categories unchanged.
                    _error.value = "网络错误: HTTP ${response.code()}"
                }
            } catch (e: Exception) {
                val msg = "分类异常: ${e.message}"
                Log.e(TAG, msg, e)
                _error.value = msg
            }
        }
    }

    /**
     * 拉取应用列表
     */
    fun fetchApps(
        categoryId: String? = currentCategoryId,
        keyword: String? = currentKeyword
    ) {
        // Default arguments are evaluated at call time, so fetchApps() sends the stored filter
        // again. fetchApps("all", null) stores null for both fields, and the request then has no
        // filter.
        currentCategoryId = if (categoryId == "all") null else categoryId
        currentKeyword = keyword

        // These are set before the coroutine starts, so observers see the loading state and the
        // cleared error right away.
        _isLoading.value = true
        _error.value = null

        // 清空旧数据
        if (_apps.value != null) {
            _apps.value = emptyList()
        }

        viewModelScope.launch(safeHandler) {
            try {
                // Requests only the first 50 apps sorted by created_at; total is logged but no
                // further page is fetched.
                val response = repository.getApps(
                    categoryId = currentCategoryId,
                    keyword = currentKeyword,
                    sort = "created_at",
                    pageSize = 50
                )
                Log.d(TAG, "apps: HTTP ${response.code()}, body=${response.body()}")
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    Log.d(TAG, "apps apiResponse: code=${apiResponse?.code}, data=${apiResponse?.data}, message=${apiResponse?.message}")
                    if (apiResponse?.data != null) {
                        val list = apiResponse.data.list
                        Log.d(TAG, "apps loaded: ${list.size}, total=${apiResponse.data.total}")
                        // 打印每个 App 的关键字段
                        list.forEachIndexed { i, app ->
                            Log.d(TAG, "  app[$i]: id=${app.id}, name='${app.name}', icon=${app.iconUrl}, category=${app.category?.name}, categoryId=${app.categoryId}")
                        }
                        // Replaces the whole list; every failure branch below sets an empty list
                        // instead, so observers never keep stale apps after a failed load.
                        _apps.value = list
                    } else {
                        val msg = apiResponse?.message ?: "加载失败"
                        Log.w(TAG, "apps error: code=${apiResponse?.code}, msg=$msg")
                        _error.value = msg
                        _apps.value = emptyList()
                    }
                } else {
                    // The error body is read only for the log and cut to 200 characters; the user
                    // sees just the status code.
                    val errorText = response.errorBody()?.string()?.take(200)
                    Log.e(TAG, "apps HTTP error: ${response.code()}, errorBody=$errorText")
                    _error.value = "服务器错误: HTTP ${response.code()}"
                    _apps.value = emptyList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "网络异常: ${e.message}", e)
                _error.value = "网络异常: ${e.message}"
                _apps.value = emptyList()
            } finally {
                // Runs on success, on failure and on exception, so the loading flag always returns
                // to false when the coroutine ends.
                _isLoading.value = false
            }
        }
    }

    /**
     * Lets the ViewModelProvider create a HomeViewModel that takes a repository, since the default
     * factory cannot pass constructor arguments.
     */
    class Factory(private val repository: AppRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom accepts HomeViewModel or any supertype of it that is requested.
            if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
                return HomeViewModel(repository) as T
            }
            // Any other requested class fails here instead of returning a wrongly typed object.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
