package com.eltetor.zhshop.data.model

/**
 * 增强下载任务的状态
 */
enum class DownloadStatus {
    /**
     * WAITING and DOWNLOADING are the two states that isActive counts as active.
     */
    WAITING,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELED
}

/** 详情页以此名称引用同一组状态 */
typealias DownloadTaskStatus = DownloadStatus
