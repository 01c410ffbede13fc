/*
 * Decides whether the device is a watch, using either the watch system feature or the UI mode
 * type. The first answer is stored in a volatile field and returned on every later call, whatever
 * context is passed, until resetCache clears it. Two threads calling at the same moment for the
 * first time may both run the checks.
 */
package com.eltetor.zhshop.util

import android.content.Context
import android.content.res.Configuration

/**
 * Wear OS 检测（缓存结果）
 *
 * 使用方式：
 *   if (WearDetector.isWearOs(context)) { ... }
 *
 * 需要时可手动重置缓存：
 *   WearDetector.resetCache()
 */
object WearDetector {

    @Volatile private var cached: Boolean? = null

    fun isWearOs(context: Context): Boolean {
        cached?.let { return it }

        val isWatch = checkFeatureWatch(context) || checkUiModeWatch(context)
        cached = isWatch
        return isWatch
    }

    fun resetCache() {
        cached = null
    }

    /**
     * ① 系统硬件特性
     */
    private fun checkFeatureWatch(context: Context): Boolean {
        // Any exception counts as "not a watch". That false result is then cached like any other
        // answer.
        return try {
            context.packageManager.hasSystemFeature("android.hardware.type.watch")
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * ② UI 模式
     */
    private fun checkUiModeWatch(context: Context): Boolean {
        return try {
            val uiMode = context.resources.configuration.uiMode
            (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH
        } catch (_: Throwable) {
            false
        }
    }
}
