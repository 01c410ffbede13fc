package com.eltetor.zhshop.ui.widget

import android.content.Context
import android.view.MotionEvent
import android.view.View

/**
 * 为 View 绑定点击反馈动画：手指按下时触发 ZHAnimator.clickFeedback
 */
fun View.applyClickFeedback(context: Context? = null) = apply {
    setOnTouchListener { v, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
            ZHAnimator.clickFeedback(v, context)
        }
        // Returning false leaves the touch unconsumed, so the click listener and ripple still run
        // after the feedback on ACTION_DOWN.
        false // 不消费事件，让 OnClick 正常工作
    }
}

/**
 * 为多个 View 统一绑定反馈动画
 */
fun applyClickFeedback(context: Context? = null, vararg views: View) {
    // Every view gets the same context; an empty vararg does nothing.
    views.forEach { it.applyClickFeedback(context) }
}
