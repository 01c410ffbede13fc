package com.eltetor.zhshop.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.NotificationScheduler

/**
 * 开机自启 / 升级完成广播接收器。
 *
 * 监听系统的开机完成（BOOT_COMPLETED）、设备锁定启动完成
 *（LOCKED_BOOT_COMPLETED）、快速开机（QUICKBOOT_POWERON）以及应用自身
 * 升级/替换完成（MY_PACKAGE_REPLACED）事件。收到后在已登录时重新调度
 * 通知轮询。
 */
class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action is ignored.
        val action = intent.action ?: return

        // 仅响应开机相关广播与包替换
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.LOCKED_BOOT_COMPLETED" &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }

        // BroadcastReceiver.onReceive() 在主线程执行，因此把调度工作放到后台线程。
        Thread {
            try {
                // A token is present only when logged in, so a boot with no login schedules
                // nothing.
                val authManager = AuthManager(context)
                // 未登录时无需调度
                if (authManager.getAccessToken() != null) {
                    NotificationScheduler.schedule(context)
                    Log.d(TAG, "开机/升级后已重新调度通知轮询: $action")
                }
            } catch (e: Exception) {
                Log.e(TAG, "开机后调度通知失败: ${e.message}")
            }
        }.start()
    }

    companion object {
        private const val TAG = "BootCompletedReceiver"
    }
}
