package com.eltetor.zhshop.widget

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator

/**
 * 表现力动效：按下时弹性缩小、松开回弹的点击反馈，以及选项卡切换时的弹跳。
 */
object ExpressiveMotion {

    /** 按下缩放到 targetScale，松开弹回原大小；点击时执行 onClick */
    @SuppressLint("ClickableViewAccessibility")
    fun applyExpressiveSpring(view: View, targetScale: Float = 0.92f, onClick: () -> Unit) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    v.animate().scaleX(targetScale).scaleY(targetScale).setDuration(100).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    v.animate().scaleX(1f).scaleY(1f).setDuration(300)
                        .setInterpolator(OvershootInterpolator(3f)).start()
            }
            false
        }
        view.setOnClickListener { onClick() }
    }

    /** 选中项从略小弹回原大小，其余项恢复原大小 */
    fun animateSelectorSelection(selected: View, unselected: List<View>) {
        for (v in unselected) v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
        selected.scaleX = 0.9f
        selected.scaleY = 0.9f
        selected.animate().scaleX(1f).scaleY(1f).setDuration(300)
            .setInterpolator(OvershootInterpolator(3f)).start()
    }
}
