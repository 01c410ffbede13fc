/*
 * Plays short system haptic effects on a View for taps, long presses, successes and failures. Each
 * method reads ZHSettings.hapticsEnabled at call time and returns at once when it is off. It then
 * calls performHapticFeedback inside runCatching, so any exception is dropped and never reaches
 * the caller. The success and failure effects use a newer constant only when the running SDK
 * provides it.
 */
package com.eltetor.zhshop.util

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * HapticHelper — 触觉反馈管理工具。
 *
 * 通过 [ZHSettings.hapticsEnabled] 开关控制。
 * 使用 [View.performHapticFeedback] 提供系统级触觉体验。
 *
 * 使用示例：
 * ```
 * HapticHelper.click(view)          // 轻量点击震动
 * HapticHelper.longPress(view)      // 长按震动
 * HapticHelper.success(view)        // 操作成功反馈
 * HapticHelper.failure(view)        // 操作失败反馈
 * ```
 */
object HapticHelper {

    /** 轻量点击反馈。 */
    fun click(view: View) {
        if (!ZHSettings.hapticsEnabled) return
        // The Boolean that performHapticFeedback returns is discarded along with any failure, so
        // callers never learn whether the device actually vibrated.
        runCatching {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    /** 长按反馈。 */
    fun longPress(view: View) {
        if (!ZHSettings.hapticsEnabled) return
        runCatching {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    /**
     * 操作成功反馈。Android 10 以下退回为点击反馈。
     */
    fun success(view: View) {
        if (!ZHSettings.hapticsEnabled) return
        runCatching {
            val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                HapticFeedbackConstants.CONFIRM
            } else {
                HapticFeedbackConstants.KEYBOARD_TAP
            }
            view.performHapticFeedback(constant)
        }
    }

    /**
     * 操作失败反馈。Android 11 以下退回为长按反馈。
     */
    fun failure(view: View) {
        if (!ZHSettings.hapticsEnabled) return
        runCatching {
            val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                HapticFeedbackConstants.REJECT
            } else {
                HapticFeedbackConstants.LONG_PRESS
            }
            view.performHapticFeedback(constant)
        }
    }
}
