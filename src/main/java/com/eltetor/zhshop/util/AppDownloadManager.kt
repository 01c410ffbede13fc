/*
 * Queues APK downloads through the system DownloadManager, with the file name, destination and
 * allowed networks taken from ZHSettings. It then polls a download's progress as a Flow, finds the
 * finished file, and lists or removes tasks. startDownload returns the id that getDownloadProgress
 * polls. getDownloadedFile and findLatestApk search the same three directories startDownload may
 * write into. Only startDownload calls ZHSettings.bootstrap; the lookup methods read
 * downloadPathMode as it currently stands.
 */
package com.eltetor.zhshop.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 应用下载管理器
 * 使用 DownloadManager 处理文件下载
 */
class AppDownloadManager(private val context: Context) {

    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * 开始下载文件
     * @param url 下载链接
     * @param fileName 文件名
     * @return 下载ID，用于后续查询进度；失败时返回 -1
     */
    fun startDownload(url: String, fileName: String): Long {
        // 确保设置已加载
        ZHSettings.bootstrap(context)
        
        // 根据设置决定是否添加前缀
        var finalFileName = fileName
        // The prefix is added at most once, so "app.apk" becomes "zhshop_app.apk" and
        // "zhshop_app.apk" stays as it is. Callers of getDownloadedFile must pass this prefixed
        // name, not the original one.
        if (ZHSettings.autoRenameDownload && !finalFileName.startsWith("zhshop_")) {
            finalFileName = "zhshop_$finalFileName"
        }
        
        // 构建下载请求
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(finalFileName)
            .setDescription("正在下载应用...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverRoaming(true)
            .setMimeType("application/vnd.android.package-archive")
        
        // 设置下载路径
        if (ZHSettings.downloadPathMode == "public") {
            // 公共下载目录 (Download/文件名)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalFileName)
        } else {
            // 私有目录 (Android/data/包名/files/Download/文件名)
            val privateDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // getExternalFilesDir returns null when external storage is unavailable. In that case
            // the file goes to filesDir/Downloads, which is the third place getDownloadedFile
            // checks.
            if (privateDir != null) {
                if (!privateDir.exists()) privateDir.mkdirs()
                val destFile = File(privateDir, finalFileName)
                request.setDestinationUri(Uri.fromFile(destFile))
            } else {
                // 如果私有目录也不可用（极端情况），回退到内部存储下的Downloads
                val downloadDir = File(context.filesDir, "Downloads")
                if (!downloadDir.exists()) downloadDir.mkdirs()
                request.setDestinationUri(Uri.fromFile(File(downloadDir, finalFileName)))
            }
        }
        
        // 设置网络类型
        when (ZHSettings.networkType) {
            "wifi_only" -> request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            "any" -> request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        }
        
        // A networkType other than "wifi_only" or "any" leaves the request at DownloadManager's
        // default network setting. Every failure returns -1, which getDownloadProgress rejects
        // through its non-positive id check.
        return try {
            downloadManager.enqueue(request)
        } catch (e: SecurityException) {
            // 权限不足时记录错误并提示用户
            Log.e("AppDownloadManager", "Download failed, fallback to private dir", e)
            DialogHelper.toastError(context, "下载失败：${e.message}")
            -1L
        } catch (e: Exception) {
            Log.e("AppDownloadManager", "Download failed", e)
            DialogHelper.toastError(context, "下载失败：${e.message}")
            -1L
        }
    }

    /**
     * 查询下载进度
     * @param downloadId 下载ID
     * @return 下载状态 Flow，包含进度(0-100)和状态码
     */
    fun getDownloadProgress(downloadId: Long): Flow<DownloadProgress> = flow {
        // An id of zero or less, including the -1 returned by a failed startDownload, emits one
        // STATUS_FAILED item and ends the flow without querying.
        if (downloadId <= 0) {
            emit(DownloadProgress(0, DownloadManager.STATUS_FAILED))
            return@flow
        }

        // Counts consecutive polls that returned no row; it is reset to zero whenever a row is
        // found.
        var emptyCount = 0
        var isRunning = true

        while (isRunning) {
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = try {
                downloadManager.query(query)
            } catch (e: Exception) {
                Log.e("AppDownloadManager", "query failed", e)
                null
            }
            // The cursor is null when the query threw an exception, so that poll counts as a miss
            // like an empty result.
            if (cursor != null && cursor.moveToFirst()) {
                val bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                
                // Only success or failure ends the loop; pending, running and paused downloads
                // keep being polled.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    isRunning = false
                }
                
                // The multiplication is done in Long so bytesDownloaded * 100 cannot overflow Int.
                // For example, 2,500,000 of 10,000,000 bytes gives 25. An unknown total of 0 or
                // less reports 0.
                val progress = if (bytesTotal > 0) {
                    (bytesDownloaded * 100L / bytesTotal).toInt()
                } else 0
                emit(DownloadProgress(progress, status))
                emptyCount = 0
                cursor.close()
                // The terminal status is emitted without waiting, and the loop then exits.
                if (isRunning) delay(500)
            } else {
                cursor?.close()
                emptyCount++
                // 连续查询不到记录时，达到上限即视为失败，否则稍后重试
                if (emptyCount >= 6) {
                    // Misses one to five each wait 500 ms, so failure is reported after about 2.5
                    // s with no row found.
                    emit(DownloadProgress(0, DownloadManager.STATUS_FAILED))
                    isRunning = false
                } else {
                    delay(500)
                }
            }
        }
    }
    
    /**
     * 获取下载结果文件（考虑不同存储路径）
     */
    fun getDownloadedFile(fileName: String): File? {
        // A blank name skips the direct lookups and returns the newest APK in any search
        // directory.
        if (fileName.isBlank()) return findLatestApk()
        
        // 1. 尝试从公共下载目录找
        if (ZHSettings.downloadPathMode == "public") {
            // The public directory is only searched when the current mode is "public", matching
            // where startDownload writes in that mode.
            val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (publicDir != null) {
                val f = File(publicDir, fileName)
                if (f.exists()) return f
            }
        }
        
        // 2. 尝试从私有目录找
        run {
            val privateDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (privateDir != null) {
                val f = File(privateDir, fileName)
                if (f.exists()) return f
            }
        }
        
        // 3. 尝试从内部存储找
        run {
            val internalDir = File(context.filesDir, "Downloads")
            val f = File(internalDir, fileName)
            if (f.exists()) return f
        }
        
        // 4. 找不到就扫描最新的 APK
        return findLatestApk()
    }
    
    /**
     * 扫描最近下载的APK文件
     */
    fun findLatestApk(): File? {
        // Collects .apk files, matched without regard to case, from every directory that exists;
        // listFiles returns null for a missing directory, which is simply skipped.
        val candidates = mutableListOf<File>()
        
        // 扫描公共下载目录
        if (ZHSettings.downloadPathMode == "public") {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)?.let { dir ->
                dir.listFiles { file -> file.isFile && file.name.endsWith(".apk", ignoreCase = true) }?.let { candidates.addAll(it) }
            }
        }
        
        // 扫描私有目录
        run {
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { dir ->
                dir.listFiles { file -> file.isFile && file.name.endsWith(".apk", ignoreCase = true) }?.let { candidates.addAll(it) }
            }
        }
        
        // 扫描内部存储
        run {
            val dir = File(context.filesDir, "Downloads")
            dir.listFiles { file -> file.isFile && file.name.endsWith(".apk", ignoreCase = true) }?.let { candidates.addAll(it) }
        }
        
        // Picks the file with the latest modification time across all directories, or null when no
        // APK is found.
        return candidates.maxByOrNull { it.lastModified() }
    }

    /**
     * 获取所有下载任务信息
     */
    fun getAllDownloads(): List<DownloadTask> {
        val query = DownloadManager.Query()
        // With no filter, the query returns every task row, whatever its status.
        val cursor = downloadManager.query(query)
        val tasks = mutableListOf<DownloadTask>()
        
        cursor?.let {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID))
                val title = it.getString(it.getColumnIndex(DownloadManager.COLUMN_TITLE))
                val status = it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val bytesDownloaded = it.getInt(it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val bytesTotal = it.getInt(it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val localUri = it.getString(it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                
                tasks.add(DownloadTask(id, title, status, bytesDownloaded, bytesTotal, localUri))
            }
            // The cursor is closed only after every row has been read into a DownloadTask.
            it.close()
        }
        
        return tasks
    }

    /**
     * 删除下载任务
     */
    fun removeDownload(downloadId: Long) {
        // DownloadManager.remove cancels the task and also deletes any file it has downloaded so
        // far.
        downloadManager.remove(downloadId)
    }

    /**
     * 删除所有下载任务
     */
    fun removeAllDownloads(): Int {
        val query = DownloadManager.Query()
        val cursor = downloadManager.query(query)
        val ids = mutableListOf<Long>()
        
        cursor?.let {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID))
                ids.add(id)
            }
            it.close()
        }
        
        // remove returns how many tasks it removed; the call is skipped for an empty list, and 0
        // is returned.
        return if (ids.isNotEmpty()) {
            downloadManager.remove(*ids.toLongArray())
        } else {
            0
        }
    }

    /**
     * 下载进度数据类
     */
    data class DownloadProgress(
        val progress: Int,      // 进度 0-100
        val status: Int         // 状态码
    )

    /**
     * 下载任务数据类
     */
    data class DownloadTask(
        val id: Long,
        val title: String,
        val status: Int,
        val bytesDownloaded: Int,
        val bytesTotal: Int,
        val localUri: String?
    ) {
        /**
         * Uses the same Long-based percentage as the progress flow, so an unknown or zero total
         * gives 0.
         */
        val progress: Int
            get() = if (bytesTotal > 0) (bytesDownloaded * 100L / bytesTotal).toInt() else 0
    }
}
