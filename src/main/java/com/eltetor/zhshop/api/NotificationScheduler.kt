/*
 * Schedules the poll worker as unique periodic work every 15 minutes plus an immediate one-off
 * run, both needing a connected network, and starts the chat standby service. cancel removes both
 * unique works by the same names and stops the service, so schedule and cancel must keep using
 * matching names.
 */
package com.eltetor.zhshop.api

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.eltetor.zhshop.service.ChatStandbyService
import java.util.concurrent.TimeUnit

/**
 * 调度/管理通知轮询 Worker
 */
object NotificationScheduler {

    /**
     * Unique names let WorkManager find this work again on later schedule or cancel calls.
     */
    private const val WORK_NAME = "zhshop_notification_poll"
    private const val IMMEDIATE_WORK_NAME = "zhshop_notification_poll_immediate"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // 周期性轮询（WorkManager 最小间隔 15 分钟）
        val request = PeriodicWorkRequest.Builder(
            NotificationPollWorker::class.java,
            15, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // The UPDATE policy changes an already queued periodic work in place rather than queuing a
        // second copy, so calling schedule again does not stack polls.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )

        // 立即执行一次
        val immediateRequest = OneTimeWorkRequest.Builder(NotificationPollWorker::class.java)
            .setConstraints(constraints)
            .build()
        // The REPLACE policy cancels any immediate run still pending and queues a fresh one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            immediateRequest
        )
        // 启动聊天待机服务
        ChatStandbyService.start(context)
    }

    /**
     * Cancels by unique name, so a run already in progress may still finish.
     */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME)
        // 停止聊天待机服务
        ChatStandbyService.stop(context)
    }
}
