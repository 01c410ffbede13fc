package com.eltetor.zhshop.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * 滑动返回容器：从屏幕左边缘向右拖动，页面跟随手指移动；
 * 松手时超过宽度的 1/3 则滑出并关闭页面，否则回弹。
 */
class SwipeBackLayout(context: Context) : FrameLayout(context) {

    private var gestureEnabled = true
    private val edgeSize = 24f * resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var tracking = false
    private var dragging = false

    /** 启用或禁用滑动返回手势 */
    fun setGestureEnabled(enabled: Boolean) {
        gestureEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = gestureEnabled && track(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (gestureEnabled && tracking) {
            track(ev)
            return true
        }
        return super.onTouchEvent(ev)
    }

    /** 屏幕坐标跟踪拖动（自身在移动，不能用相对坐标）；返回是否正在拖动 */
    private fun track(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                tracking = ev.x <= edgeSize
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (tracking) {
                val dx = ev.rawX - downX
                if (!dragging && dx > touchSlop && dx > abs(ev.rawY - downY)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) translationX = dx.coerceAtLeast(0f)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) settle(ev.actionMasked == MotionEvent.ACTION_UP && translationX > width / 3f)
                tracking = false
                dragging = false
            }
        }
        return dragging
    }

    private fun settle(close: Boolean) {
        animate().translationX(if (close) width.toFloat() else 0f).setDuration(200)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animate().setListener(null)
                    if (close) (context as? Activity)?.finish()
                }
            }).start()
    }

    companion object {
        /** 把页面内容（android.R.id.content 的子 View）移入新的 SwipeBackLayout 并返回它 */
        fun wrapActivity(activity: Activity): SwipeBackLayout {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            val layout = SwipeBackLayout(activity)
            while (content.childCount > 0) {
                val child = content.getChildAt(0)
                content.removeViewAt(0)
                layout.addView(child)
            }
            content.addView(
                layout,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            return layout
        }
    }
}
