/*
 * Runs short animations on views the caller owns: a press-scale touch listener, a fade-and-slide
 * show or hide, a text cross-fade, a springy appear and a progress tween. Each method starts its
 * animation at once and returns, and each duration has a default the caller can override. The only
 * shared state is a weak map from a view to its running hide animation. A later show uses it to
 * cancel a pending hide before that hide sets the view GONE.
 */
package com.eltetor.zhshop.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView

/**
 * Button / 交互动画工具
 * -----------------------------------------------
 * 原则：
 * - 不写死时长（调用方可覆盖）
 * - 时长为 0 时瞬间完成，不阻塞
 */
object ButtonAnimator {

    /**
     * 按钮点按缩放动画（细腻的弹性按压感）
     * - 按下时缩小到 scale，松开时用 OvershootInterpolator 弹回
     */
    private const val PRESS_SCALE = 0.96f
    private const val PRESS_DURATION = 150L
    private const val RELEASE_DURATION = 200L

    /**
     * Weak keys let a view that is no longer referenced be collected along with its pending hide
     * animator. An entry exists only while that view's latest hide is running.
     */
    private val hideAnimators = java.util.WeakHashMap<View, Animator>()

    fun attachPressScale(view: View, scale: Float = PRESS_SCALE) {
        // This replaces any touch listener already set on the view.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    v.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .setDuration(PRESS_DURATION)
                        .start()
                }
                // CANCEL is handled like UP, so a gesture taken over by a parent still springs
                // back to scale 1.
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    v.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(RELEASE_DURATION)
                        .setInterpolator(OvershootInterpolator(2f))
                        .start()
                }
            }
            false  // 不拦截事件
        }
    }

    /**
     * 显示时淡入 + 从下方滑入；隐藏时淡出 + 向下滑出，结束后置为 GONE
     */
    fun animateStateChange(view: View, visible: Boolean, duration: Long = 250L) {
        // Handles a show that arrives during a running hide. The hide is first removed from the
        // map, so its end callback's identity check no longer matches. It is then cancelled and
        // the view forced GONE, which sends the view into the fade-in branch below instead of
        // leaving it hidden.
        if (visible) hideAnimators.remove(view)?.let { it.cancel(); view.visibility = View.GONE }
        if (visible && view.visibility != View.VISIBLE) {
            view.alpha = 0f
            view.translationY = 8f
            view.visibility = View.VISIBLE
            val anim = android.animation.AnimatorSet()
            anim.playTogether(
                android.animation.ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                android.animation.ObjectAnimator.ofFloat(view, "translationY", 8f, 0f)
            )
            anim.duration = duration
            anim.start()
        } else if (!visible && view.visibility == View.VISIBLE) {
            val anim = android.animation.AnimatorSet()
            anim.playTogether(
                android.animation.ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                android.animation.ObjectAnimator.ofFloat(view, "translationY", 0f, 8f)
            )
            anim.duration = duration
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The entry is cleared only if it still belongs to this animator, so an older
                    // hide that finishes late cannot remove a newer hide's entry.
                    if (hideAnimators[view] === animation) hideAnimators.remove(view)
                    view.visibility = View.GONE
                }
            })
            hideAnimators[view] = anim
            anim.start()
        }
    }

    /**
     * TextView 文本淡入淡出切换
     * - 文本变化时：淡出 → 更新文本 → 淡入
     */
    fun animateTextChange(view: TextView, newText: String, duration: Long = 150L) {
        if (view.text == newText) return
        view.animate()
            .alpha(0f)
            .setDuration(duration / 2)
            .withEndAction {
                view.text = newText
                view.animate()
                    .alpha(1f)
                    .setDuration(duration / 2)
                    .start()
            }
            .start()
    }

    /**
     * 弹性出现动画（用于加载完成、数据更新等）
     */
    fun animateSpringAppear(view: View, duration: Long = 400L) {
        // The view starts at scale 0 and alpha 0 so it does not flash at full size before the
        // first frame. The keyframes 0 → 1.05 → 1 add a small overshoot on top of the
        // interpolator's own.
        view.scaleX = 0f
        view.scaleY = 0f
        view.alpha = 0f
        view.visibility = View.VISIBLE
        ObjectAnimator.ofPropertyValuesHolder(
            view,
            android.animation.PropertyValuesHolder.ofFloat("scaleX", 0f, 1.05f, 1f),
            android.animation.PropertyValuesHolder.ofFloat("scaleY", 0f, 1.05f, 1f),
            android.animation.PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
        ).apply {
            this.duration = duration
            this.interpolator = OvershootInterpolator(2f)
            start()
        }
    }

    /**
     * 进度条平滑增长
     */
    fun animateProgress(view: android.widget.ProgressBar, targetProgress: Int, duration: Long = 300L) {
        // Tweens from the bar's current progress to the target through the "progress" property
        // setter.
        val anim = ObjectAnimator.ofInt(view, "progress", view.progress, targetProgress)
        anim.duration = duration
        anim.start()
    }
}
