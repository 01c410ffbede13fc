/*
 * Keeps the process alive as a foreground service while downloads run, showing
 * DownloadTaskManager's task list as one ongoing progress notification. onStartCommand enters the
 * foreground state with an indeterminate notification and starts pending tasks. The collector
 * launched in onCreate then redraws the aggregate progress on every change to the task list. Once
 * no task is active, it posts a separate completion notification with an ADB install action for
 * each completed task, removes the foreground notification and stops itself. Callers use the
 * companion's start and stop.
 */
package com.eltetor.zhshop.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.eltetor.zhshop.MainActivity
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.DownloadStatus
import com.eltetor.zhshop.data.model.DownloadTaskEntity
import com.eltetor.zhshop.util.formatFileSizeSafe
import com.eltetor.zhshop.util.download.DownloadTaskManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 后台下载保活 Service
 *
 * 通过 Foreground Service 维持进程存活，
 * 持续展示下载进度通知。所有下载任务完成或被清空后自动停止自身。
 */
class BackgroundDownloadService : LifecycleService() {

    /**
     * Set by startForegroundCompat, so the collector can enter the foreground state itself if a
     * task update arrives before onStartCommand has run.
     */
    private var hasForegrounded = false

    override fun onCreate() {
        super.onCreate()

        // 观察下载任务变化，动态更新通知或停止服务
        lifecycleScope.launch {
            // collectLatest cancels an unfinished update when a newer list arrives, so only the
            // latest state gets rendered.
            DownloadTaskManager.tasks.collectLatest { tasks ->
                val activeTasks = tasks.filter { it.isActive }
                // An empty or cleared list also lands here; it has no completed tasks, so
                // notifyFinal posts nothing and the service simply stops.
                if (activeTasks.isEmpty()) {
                    // 没有进行中的任务，发送完成通知并停止服务
                    notifyFinal(tasks)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else {
                    updateProgressNotification(activeTasks, tasks)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        startForegroundCompat(getString(R.string.download_notification_channel))

        DownloadTaskManager.runPending()

        // START_STICKY asks the system to recreate the service after the process is killed; the
        // restart delivers a null intent, which this method never reads.
        return START_STICKY
    }

    private fun startForegroundCompat(text: String) {
        val notification = buildNotificationBuilder(
            text = text,
            progress = 0,
            indeterminate = true
        ).build()

        // The startForeground overload that takes a service type exists from API 29 onward; the
        // data-sync type is declared for the download work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        hasForegrounded = true
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    private fun updateProgressNotification(
        active: List<DownloadTaskEntity>,
        all: List<DownloadTaskEntity>
    ) {
        // 确保已启动前台状态
        if (!hasForegrounded) {
            startForegroundCompat(getString(R.string.download_notification_channel))
        }

        val totalBytes = active.sumOf { it.downloadedBytes }
        val totalSize = active.sumOf { if (it.totalBytes > 0) it.totalBytes else 0L }
        // Tasks of unknown size add their downloaded bytes to the numerator but nothing to the
        // denominator, hence the clamp. For example, 30 MB of a 50 MB task plus 40 MB of an
        // unknown-size task gives 70*100/50 = 140, which is shown as 100.
        val progress = if (totalSize > 0) {
            ((totalBytes * 100 / totalSize).toInt()).coerceIn(0, 100)
        } else 0

        // The title names the app for a single download and otherwise gives the count.
        val title = if (active.size == 1) {
            "下载中：${active[0].appName}"
        } else {
            "正在下载 ${active.size} 个应用"
        }

        // When no size is known, the text leaves out the byte counts and the percentage.
        val detailText = if (totalSize > 0) {
            val dl = formatFileSizeSafe(totalBytes)
            val total = formatFileSizeSafe(totalSize)
            "$dl / $total · $progress%"
        } else {
            "下载中…"
        }

        val notification = buildNotificationBuilder(
            text = detailText,
            progress = progress,
            indeterminate = false
        ).setContentTitle(title).build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding
        // a new one.
        nm.notify(NOTIFICATION_ID, notification)
    }

    private fun notifyFinal(all: List<DownloadTaskEntity>) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 为已完成的下载发送独立通知
        val completed = all.filter { it.status == DownloadStatus.COMPLETED }
        // Every task in the current list with COMPLETED status gets its own notification.
        for (task in completed) {
            // 「ADB 安装」按钮意图
            val installIntent = Intent(this, AdbInstallReceiver::class.java).apply {
                action = AdbInstallReceiver.ACTION_ADB_INSTALL
                putExtra(AdbInstallReceiver.EXTRA_TASK_ID, task.id)
                putExtra(AdbInstallReceiver.EXTRA_FILE_NAME, task.fileName)
                putExtra(AdbInstallReceiver.EXTRA_APP_NAME, task.appName)
            }
            // Using the task id's hash as the request code gives each task its own PendingIntent,
            // so FLAG_UPDATE_CURRENT does not overwrite another task's extras unless two ids hash
            // alike. FLAG_IMMUTABLE is required from Android 12 on.
            val adbPendingIntent = PendingIntent.getBroadcast(
                this,
                task.id.hashCode(),
                installIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val n = NotificationCompat.Builder(this,
                DOWNLOAD_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.download_completed))
                .setContentText(task.appName)
                .setAutoCancel(true)
                .setContentIntent(openMainPendingIntent())
                .addAction(android.R.drawable.stat_sys_download_done, "ADB 安装",
                    adbPendingIntent)
                .build()
            // Masking the hash to 0..4095 places each completion notification in its own slot
            // above the base id. For example, a hash of 0x12345 masks to 837, giving id 54085.
            nm.notify(NOTIFICATION_ID + (task.id.hashCode() and 0xFFF), n)
        }
    }

    /**
     * This is the shared base for the progress notification: silent so that frequent updates make
     * no sound, and ongoing so that it cannot be swiped away while downloads run.
     */
    private fun buildNotificationBuilder(
        text: String,
        progress: Int,
        indeterminate: Boolean
    ): NotificationCompat.Builder {
        return NotificationCompat.Builder(
            this,
            DOWNLOAD_CHANNEL_ID
        )
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.download_notification_channel))
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openMainPendingIntent())
            .apply {
                if (indeterminate || progress == 0) {
                    setProgress(100, progress, indeterminate)
                } else {
                    setProgress(100, progress, false)
                }
            }
    }

    private fun openMainPendingIntent(): PendingIntent {
        // The fixed request code 0 makes every notification share one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes in place.
        return PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        /** 前台下载通知 ID，完成通知在此基础上偏移 */
        private const val NOTIFICATION_ID = 53248

        private const val DOWNLOAD_CHANNEL_ID = "download_service"

        /** 启动后台下载保活服务 */
        fun start(context: Context) {
            val intent = Intent(context, BackgroundDownloadService::class.java)
            // From API 26 onward a service started this way must call startForeground promptly,
            // and onStartCommand does that before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** 停止后台下载保活服务 */
        fun stop(context: Context) {
            context.stopService(Intent(context, BackgroundDownloadService::class.java))
        }
    }
}
