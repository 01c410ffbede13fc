/*
 * Registers the app's two notification channels, one for ADB connection status and one for
 * download progress, both at low importance with launcher badges turned off. The channel and
 * notification IDs are public constants, so notification builders elsewhere refer to the same
 * values. On API 26 and above, a notification posted to a channel that was never created is not
 * shown.
 */
package com.eltetor.zhshop.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Centralized notification channel management.
 *
 * All notification channels are created here, each with its own importance level.
 */
object NotificationChannelHelper {

    // ---- Channel IDs ----
    const val CHANNEL_ADB = "adb_service"
    const val CHANNEL_DOWNLOAD = "download_service"

    // ---- Notification IDs ----
    const val NOTIF_ID_ADB = 0xA000
    const val NOTIF_ID_DOWNLOAD_BASE = 0xD000

    fun createChannels(context: Context) {
        // Channels exist only from API 26, so on older versions nothing is registered. Repeated
        // calls are harmless because creating an existing channel ID only updates its name and
        // description.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val adb = NotificationChannel(
            CHANNEL_ADB,
            "ADB 服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "ADB 无线连接状态通知"
            setShowBadge(false)
        }
        nm.createNotificationChannel(adb)

        val download = NotificationChannel(
            CHANNEL_DOWNLOAD,
            "下载服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "应用下载进度通知"
            setShowBadge(false)
        }
        nm.createNotificationChannel(download)
    }
}
