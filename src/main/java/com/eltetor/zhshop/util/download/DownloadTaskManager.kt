package com.eltetor.zhshop.util.download

import com.eltetor.zhshop.App
import com.eltetor.zhshop.data.model.DownloadStatus
import com.eltetor.zhshop.data.model.DownloadTaskEntity
import com.eltetor.zhshop.util.DownloadPathHelper
import com.eltetor.zhshop.util.ZHSettings
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * 增强下载队列：任务入队后由 runPending（BackgroundDownloadService 启动时调用）开始下载，
 * 用 MultiThreadDownloader 按设置的线程数下载到 DownloadPathHelper 选定的目录；
 * 支持暂停（保留已下载部分以便续传）、恢复、重试、取消，任务列表以 StateFlow 发布。
 */
object DownloadTaskManager {

    private val _tasks = MutableStateFlow<List<DownloadTaskEntity>>(emptyList())
    val tasks: StateFlow<List<DownloadTaskEntity>> = _tasks.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()
    private val client by lazy { OkHttpClient() }

    /** 加入队列（等待中），返回新任务 */
    fun enqueue(appId: String, appName: String, url: String, fileName: String, iconUrl: String): DownloadTaskEntity {
        val ctx = checkNotNull(App.instance) { "应用尚未初始化" }
        val dir = File(DownloadPathHelper.getDisplayName(ctx)).apply { mkdirs() }
        val task = DownloadTaskEntity(
            id = UUID.randomUUID().toString(),
            appId = appId,
            appName = appName,
            url = url,
            fileName = fileName,
            iconUrl = iconUrl,
            filePath = File(dir, fileName).absolutePath
        )
        _tasks.update { it + task }
        return task
    }

    /** 开始所有等待中的任务 */
    fun runPending() {
        _tasks.value.filter { it.status == DownloadStatus.WAITING && !jobs.containsKey(it.id) }.forEach(::start)
    }

    fun pause(id: String) {
        jobs.remove(id)?.cancel()
        update(id) { if (it.isActive) it.copy(status = DownloadStatus.PAUSED) else it }
    }

    fun resume(id: String) {
        find(id)?.takeIf { it.status == DownloadStatus.PAUSED }?.let(::start)
    }

    fun retry(id: String) {
        find(id)?.takeIf { it.status == DownloadStatus.FAILED }?.let(::start)
    }

    /** 取消任务并删除未完成的文件；对已取消的任务再调用一次则从列表移除 */
    fun cancel(id: String) {
        jobs.remove(id)?.cancel()
        val task = find(id) ?: return
        if (task.status == DownloadStatus.CANCELED) {
            _tasks.update { list -> list.filterNot { it.id == id } }
            return
        }
        if (task.status != DownloadStatus.COMPLETED) File(task.filePath).delete()
        update(id) { it.copy(status = DownloadStatus.CANCELED) }
    }

    /** 从列表移除已完成的任务（文件保留） */
    fun clearCompleted() {
        _tasks.update { list -> list.filterNot { it.status == DownloadStatus.COMPLETED } }
    }

    fun getOutputFile(task: DownloadTaskEntity): File = File(task.filePath)

    private fun start(task: DownloadTaskEntity) {
        update(task.id) { it.copy(status = DownloadStatus.DOWNLOADING, errorMessage = null) }
        val threads = if (ZHSettings.multiThreadDownload) ZHSettings.threadCount else 1
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val result = MultiThreadDownloader(threads, client).download(task.url, File(task.filePath)) { done, total ->
                update(task.id) { it.copy(downloadedBytes = done, totalBytes = total) }
            }
            when (result) {
                MultiThreadDownloader.Result.Success ->
                    update(task.id) { it.copy(status = DownloadStatus.COMPLETED, downloadedBytes = File(it.filePath).length()) }
                is MultiThreadDownloader.Result.Failed ->
                    update(task.id) { it.copy(status = DownloadStatus.FAILED, errorMessage = result.message) }
                // 暂停或取消：状态已由 pause / cancel 设置
                MultiThreadDownloader.Result.Canceled -> Unit
            }
            jobs.remove(task.id, coroutineContext.job)
        }
        jobs[task.id] = job
        job.start()
    }

    private fun find(id: String) = _tasks.value.firstOrNull { it.id == id }

    private fun update(id: String, change: (DownloadTaskEntity) -> DownloadTaskEntity) {
        _tasks.update { list -> list.map { if (it.id == id) change(it) else it } }
    }
}
