package com.eltetor.zhshop

import android.app.Application
import com.eltetor.zhshop.util.AppCrashWriter
import com.eltetor.zhshop.util.NotificationChannelHelper
import com.eltetor.zhshop.util.ZHSettings

/**
 * 应用入口：初始化全局设置、通知渠道与崩溃记录。
 */
class App : Application() {

    companion object {
        /** 全局 Application 实例，onCreate 之前为 null */
        var instance: App? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        ZHSettings.init(this)
        NotificationChannelHelper.createChannels(this)

        // 未捕获异常先写入崩溃日志，再交给原处理器
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AppCrashWriter.writeCrash(this, throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }
}
