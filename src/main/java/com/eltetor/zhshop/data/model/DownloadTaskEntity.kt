package com.eltetor.zhshop.data.model

/**
 * 增强下载队列中的一个任务（由 DownloadTaskManager 维护，filePath 为下载目标文件）
 */
data class DownloadTaskEntity(
    val id: String,
    val appId: String,
    val appName: String,
    val url: String,
    val fileName: String,
    val iconUrl: String,
    val filePath: String,
    val status: DownloadStatus = DownloadStatus.WAITING,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val errorMessage: String? = null
) {
    /** 进度 0-100；总大小未知时为 0 */
    val progress: Int
        get() = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt().coerceIn(0, 100) else 0

    /**
     * Same value as progress. For example, 512 of 2048 bytes gives 25, and an unknown total of 0
     * gives 0.
     */
    val progressPercent: Int get() = progress

    /** 等待中或下载中 */
    val isActive: Boolean
        get() = status == DownloadStatus.WAITING || status == DownloadStatus.DOWNLOADING

    /** .apks / .xapk 分包安装包 */
    fun isApks(): Boolean = fileName.endsWith(".apks", true) || fileName.endsWith(".xapk", true)
}
