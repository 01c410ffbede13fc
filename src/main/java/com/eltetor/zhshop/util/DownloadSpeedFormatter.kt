package com.eltetor.zhshop.util

/**
 * 下载速度格式化器
 * 将字节/秒转换为 KB/s、MB/s 等人类可读格式
 */
object DownloadSpeedFormatter {

    /**
     * 格式化下载速度
     * @param bytesPerSecond 每秒字节数
     * @return 格式化后的速度字符串，如 "1.2 MB/s"
     */
    fun formatSpeed(bytesPerSecond: Long): String {
        return when {
            // Thresholds are binary: 1 MB/s here means 1,048,576 bytes per second, so 1,572,864
            // B/s prints as "1.5 MB/s".
            bytesPerSecond >= 1024 * 1024 -> {
                val mbps = bytesPerSecond / (1024.0 * 1024.0)
                "%.1f MB/s".format(mbps)
            }
            // Anything from 1024 up to 1,048,575 B/s lands here, so 1536 B/s prints as "1.5 KB/s";
            // smaller values print as a raw integer.
            bytesPerSecond >= 1024 -> {
                val kbps = bytesPerSecond / 1024.0
                "%.1f KB/s".format(kbps)
            }
            else -> {
                "$bytesPerSecond B/s"
            }
        }
    }

    /**
     * 格式化文件大小
     * @param bytes 字节数
     * @return 格式化后的大小字符串，如 "45.3 MB"
     */
    fun formatSize(bytes: Long): String {
        return when {
            // Only gigabytes get two decimals; 1,610,612,736 bytes prints as "1.50 GB".
            bytes >= 1024 * 1024 * 1024 -> {
                val gb = bytes / (1024.0 * 1024.0 * 1024.0)
                "%.2f GB".format(gb)
            }
            bytes >= 1024 * 1024 -> {
                val mb = bytes / (1024.0 * 1024.0)
                "%.1f MB".format(mb)
            }
            bytes >= 1024 -> {
                val kb = bytes / 1024.0
                "%.1f KB".format(kb)
            }
            else -> {
                "$bytes B"
            }
        }
    }

    /**
     * 计算下载进度
     * @param downloaded 已下载字节数
     * @param total 总字节数
     * @return 进度百分比 (0-100)
     */
    fun calculateProgress(downloaded: Long, total: Long): Int {
        // A zero or unknown (negative) total reports 0 instead of dividing by zero.
        if (total <= 0) return 0
        // Multiplying before dividing keeps integer precision (50 of 200 bytes gives 25); the
        // clamp hides downloaded exceeding total or being negative.
        return (downloaded * 100 / total).toInt().coerceIn(0, 100)
    }

    /**
     * 格式化下载进度文本
     * @param downloaded 已下载字节数
     * @param total 总字节数
     * @return 如 "12.3 MB / 45.6 MB"
     */
    fun formatProgress(downloaded: Long, total: Long): String {
        return "${formatSize(downloaded)} / ${formatSize(total)}"
    }
}
