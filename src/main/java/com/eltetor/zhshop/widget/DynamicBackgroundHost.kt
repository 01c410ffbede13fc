package com.eltetor.zhshop.widget

import android.app.Activity
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * 把动态背景（DynamicBackgroundView）注入页面，并把设置开关与触摸事件转交给它。
 * 页面被 SwipeBackLayout 包裹时，背景放在包裹层内最底层，随页面一起滑动。
 */
object DynamicBackgroundHost {
    private const val VIEW_TAG = "dynamic_bg_view_tag"

    /** 在页面内容最底层插入动态背景 */
    fun inject(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val host = content.getChildAt(0) as? SwipeBackLayout ?: content
        val view = DynamicBackgroundView(activity).apply {
            tag = VIEW_TAG
            mode = BackgroundStyleManager.modeOf(activity)
        }
        host.addView(
            view, 0,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    internal fun find(activity: Activity): DynamicBackgroundView? =
        activity.window.decorView.findViewWithTag(VIEW_TAG)

    /** 开关「流光动态背景」 */
    fun updateAmbientStream(activity: Activity, enabled: Boolean) {
        find(activity)?.ambientEnabled = enabled
    }

    /** 开关「手势光感交互」 */
    fun updateGestureStream(activity: Activity, enabled: Boolean) {
        find(activity)?.gestureEnabled = enabled
    }

    /** 页面收到的每个触摸事件都先交给背景，用于绘制手势光晕 */
    fun dispatchTouchEvent(activity: Activity, ev: MotionEvent) {
        find(activity)?.onGesture(ev)
    }
}
