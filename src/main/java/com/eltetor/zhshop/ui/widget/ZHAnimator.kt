/*
 * A singleton object that runs view animations for entry, touch feedback, decoration and page
 * switching, and stores the on/off flags for them in ZHSettings. Each animation method takes an
 * optional Context. When a Context is given and the relevant flag is off, the method returns
 * early, sometimes after snapping the view to its final state. When the Context is null, the flag
 * check is skipped and the animation runs. Most methods first cancel the view's
 * ViewPropertyAnimator and set start values, then run a ViewPropertyAnimator or an AnimatorSet of
 * ObjectAnimators using one of three shared cubic Bezier interpolators. Extension functions at the
 * end call clickFeedback on touch-down.
 */
package com.eltetor.zhshop.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import androidx.core.view.animation.PathInterpolatorCompat
import com.eltetor.zhshop.util.ZHSettings

/**
 * ZH动画引擎 - 统一管理所有动画效果
 * 
 * 动画设计原则:
 * - 入场动画使用 Y轴位移 + 淡入
 * - 交互反馈使用缩放
 * - 切换使用横向滑动/过渡
 * - 使用 PathInterpolator 自定义贝塞尔曲线
 */
object ZHAnimator {

    // ========== 配置 ==========
    // 全局动画开关
    fun isAnimEnabled(context: android.content.Context): Boolean {
        // The flag is read only after ZHSettings.bootstrap has been given the context; every
        // getter and setter below repeats this step.
        ZHSettings.bootstrap(context)
        return ZHSettings.animEnabled
    }

    fun setAnimEnabled(context: android.content.Context, enabled: Boolean) {
        ZHSettings.bootstrap(context)
        // This global flag gates every animation method here except the three list and grid entry
        // methods.
        ZHSettings.animEnabled = enabled
    }

    // 冷启动闪屏开关
    fun isSplashEnabled(context: android.content.Context): Boolean {
        // Only stored and returned here; none of the animation methods in this object read this
        // flag.
        ZHSettings.bootstrap(context)
        return ZHSettings.splashEnabled
    }
    fun setSplashEnabled(context: android.content.Context, enabled: Boolean) {
        ZHSettings.bootstrap(context)
        ZHSettings.splashEnabled = enabled
    }

    // 页面切换过渡开关
    fun isTransitionEnabled(context: android.content.Context): Boolean {
        ZHSettings.bootstrap(context)
        // crossFade checks the global animation flag, not this one, so this flag only matters to
        // callers that read it.
        return ZHSettings.transitionEnabled
    }
    fun setTransitionEnabled(context: android.content.Context, enabled: Boolean) {
        ZHSettings.bootstrap(context)
        ZHSettings.transitionEnabled = enabled
    }

    // 列表滑入动画开关
    fun isListAnimEnabled(context: android.content.Context): Boolean {
        // listItemEnter, listItemEnterAdvanced and gridItemEnter check this flag instead of the
        // global one, so list entry can still play while other animations are off.
        ZHSettings.bootstrap(context)
        return ZHSettings.listAnimEnabled
    }
    fun setListAnimEnabled(context: android.content.Context, enabled: Boolean) {
        ZHSettings.bootstrap(context)
        ZHSettings.listAnimEnabled = enabled
    }
    
    // 自定义贝塞尔曲线插值器
    private val ZH_INTERPOLATOR: TimeInterpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1.0f)
    /**
     * The second control point's y of 1.56 lets the curve rise above 1, so an animated value
     * passes its target briefly before settling back; for example, a scale headed to 1 goes a
     * little over 1.
     */
    private val ZH_OVERSHOOT: TimeInterpolator = PathInterpolatorCompat.create(0.34f, 1.56f, 0.64f, 1.0f)
    /**
     * An ease that starts quickly and slows to a gentle stop, used for list entry and for hide and
     * switch motions.
     */
    private val ZH_FAST_OUT_SLOW_IN: TimeInterpolator = PathInterpolatorCompat.create(0.4f, 0.0f, 0.2f, 1.0f)

    // ========== 入场动画 ==========
    
    /**
     * 卡片入场动画：上浮 + 渐显 + 轻微缩放
     */
    fun cardEnter(view: View, delay: Long = 0, context: android.content.Context? = null): ViewPropertyAnimator? {
        // When disabled, this returns null and leaves alpha, translation and scale as they are;
        // fadeIn and similar methods snap to the end state instead.
        if (context != null && !isAnimEnabled(context)) return null
        // Cancelling first stops a running property animation from overwriting the start values
        // set next.
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = 60f
        view.scaleX = 0.97f
        view.scaleY = 0.97f
        // withLayer renders through a hardware layer while the animation runs; the animator is
        // started inside also and then returned, so a non-null result means it is already running.
        return view.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(380)
            .setStartDelay(delay)
            .setInterpolator(ZH_INTERPOLATOR)
            .withLayer()
            .also { it.start() }
    }

    /**
     * 列表项入场（交错出现）
     */
    fun listItemEnter(view: View, position: Int, context: android.content.Context? = null) {
        if (context != null && !isListAnimEnabled(context)) return
        view.animate().cancel()
        view.alpha = 0f
        view.translationX = 80f
        // An AnimatorSet of ObjectAnimators is used here, so the view.animate().cancel() above
        // does not stop an earlier set started by this method.
        val anim = AnimatorSet()
        anim.playTogether(
            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(view, "translationX", 80f, 0f)
        )
        anim.duration = 320
        // The stagger is 30 ms per position, capped at 220 ms: position 3 waits 90 ms, and
        // position 8 would need 240 ms, so it waits 220 ms, like every later position.
        anim.startDelay = (position * 30L).coerceAtMost(220L)
        anim.interpolator = ZH_FAST_OUT_SLOW_IN
        // Both end and cancel force the final alpha and translation, so a view whose set is
        // cancelled is not left half faded or shifted.
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.alpha = 1f
                view.translationX = 0f
            }
            override fun onAnimationCancel(animation: Animator) {
                view.alpha = 1f
                view.translationX = 0f
            }
        })
        anim.start()
    }

    /**
     * 弹性点击反馈
     */
    fun bounce(view: View, context: android.content.Context? = null) {
        if (context != null && !isAnimEnabled(context)) return
        view.animate().cancel()
        val anim = AnimatorSet()
        // The four keyframes are spread evenly over 200 ms, so the press to 0.92 and the rebound
        // to 1.02 each take about 67 ms.
        anim.playTogether(
            ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.92f, 1.02f, 1f),
            ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.92f, 1.02f, 1f)
        )
        anim.duration = 200
        anim.interpolator = ZH_INTERPOLATOR
        anim.start()
    }

    /**
     * 渐显入场
     */
    fun fadeIn(view: View, duration: Long = 400, delay: Long = 0, context: android.content.Context? = null): ViewPropertyAnimator? {
        // When disabled, alpha is set to 1 so the view is not left invisible from an earlier
        // state.
        if (context != null && !isAnimEnabled(context)) {
            view.alpha = 1f
            return null
        }
        view.animate().cancel()
        // Alpha is reset to 0 even if the view is already visible, so a visible view blinks out
        // and then fades back in.
        view.alpha = 0f
        return view.animate()
            .alpha(1f)
            .setDuration(duration)
            .setStartDelay(delay)
            .setInterpolator(ZH_INTERPOLATOR)
            .also { it.start() }
    }

    /**
     * 缩放入场
     */
    fun scaleFadeIn(view: View, duration: Long = 220, delay: Long = 0, context: android.content.Context? = null): ViewPropertyAnimator? {
        // When disabled, the view is put straight into its end state of full alpha and scale 1.
        if (context != null && !isAnimEnabled(context)) {
            view.alpha = 1f
            view.scaleX = 1f
            view.scaleY = 1f
            return null
        }
        view.animate().cancel()
        view.alpha = 0f
        view.scaleX = 0.92f
        view.scaleY = 0.92f
        // With ZH_OVERSHOOT the scale passes slightly above 1 before it settles.
        return view.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(duration)
            .setStartDelay(delay)
            .setInterpolator(ZH_OVERSHOOT)
            .also { it.start() }
    }

    /**
     * 上滑入场
     */
    fun slideUpIn(view: View, duration: Long = 260, delay: Long = 0, context: android.content.Context? = null): ViewPropertyAnimator? {
        if (context != null && !isAnimEnabled(context)) {
            view.alpha = 1f
            view.translationY = 0f
            return null
        }
        view.animate().cancel()
        // The offset is 24 dp turned into pixels: at density 3 the view starts 72 px lower.
        // cardEnter and the slide methods use raw pixel offsets instead.
        val density = view.resources.displayMetrics.density
        view.alpha = 0f
        view.translationY = 24 * density
        return view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(duration)
            .setStartDelay(delay)
            .setInterpolator(ZH_INTERPOLATOR)
            .also { it.start() }
    }

    /**
     * 渐出退场
     */
    fun fadeOut(view: View, duration: Long = 300, delay: Long = 0, context: android.content.Context? = null): ViewPropertyAnimator? {
        // Visibility is not changed in either branch, so a faded-out view still takes up its
        // layout space.
        if (context != null && !isAnimEnabled(context)) {
            view.alpha = 0f
            return null
        }
        view.animate().cancel()
        // No start value is set, so the fade begins from whatever alpha the view currently has.
        return view.animate()
            .alpha(0f)
            .setDuration(duration)
            .setStartDelay(delay)
            .setInterpolator(ZH_INTERPOLATOR)
            .also { it.start() }
    }

    /**
     * 从右侧滑入
     */
    fun slideInFromRight(view: View, delay: Long = 0, context: android.content.Context? = null): ViewPropertyAnimator? {
        if (context != null && !isAnimEnabled(context)) {
            view.translationX = 0f
            view.alpha = 1f
            return null
        }
        view.animate().cancel()
        // The 120 offset is in raw pixels, so the slide distance looks shorter on denser screens.
        view.translationX = 120f
        view.alpha = 0f
        return view.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(380)
            .setStartDelay(delay)
            .setInterpolator(ZH_INTERPOLATOR)
            .also { it.start() }
    }

    /**
     * 从左滑入
     */
    fun slideInFromLeft(view: View, delay: Long = 0, context: android.content.Context? = null): ViewPropertyAnimator? {
        if (context != null && !isAnimEnabled(context)) {
            view.translationX = 0f
            view.alpha = 1f
            return null
        }
        view.animate().cancel()
        // This mirrors slideInFromRight with a negative start offset.
        view.translationX = -120f
        view.alpha = 0f
        return view.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(380)
            .setStartDelay(delay)
            .setInterpolator(ZH_INTERPOLATOR)
            .also { it.start() }
    }

    /**
     * 故障效果动画
     */
    fun glitch(view: View, context: android.content.Context? = null) {
        if (context != null && !isAnimEnabled(context)) return
        view.animate().cancel()
        val set = AnimatorSet()
        // All three tracks share 180 ms but have different keyframe counts, so their steps do not
        // line up: translationX has 5 segments of 36 ms, alpha 4 of 45 ms and scaleX 3 of 60 ms.
        set.playTogether(
            ObjectAnimator.ofFloat(view, "translationX", 0f, 5f, -5f, 3f, -3f, 0f),
            ObjectAnimator.ofFloat(view, "alpha", 1f, 0.75f, 1f, 0.85f, 1f),
            ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.015f, 0.99f, 1f)
        )
        set.duration = 180
        // An interpolator set on the AnimatorSet is applied to each child animator.
        set.interpolator = DecelerateInterpolator()
        set.start()
    }

    /**
     * 层级卡片级联动画
     * 按照父容器子元素顺序依次启动入场动画
     */
    fun cascade(parent: android.view.ViewGroup, context: android.content.Context? = null) {
        // The flag is checked once here, and cardEnter checks it again for each child with the
        // same context.
        if (context != null && !isAnimEnabled(context)) return
        val count = parent.childCount
        for (i in 0 until count) {
            // The delay grows by 45 ms per child with no cap: the tenth child (i = 9) starts after
            // 405 ms.
            cardEnter(parent.getChildAt(i), delay = i * 45L, context = context)
        }
    }

    // ========== 装饰动画 ==========

    /**
     * 脉冲提示
     */
    fun pulse(view: View, context: android.content.Context? = null) {
        if (context != null && !isAnimEnabled(context)) return
        view.animate().cancel()
        val pulse = AnimatorSet()
        // Scale and alpha dip and return over the same 450 ms, so each peak lands at the midpoint,
        // about 225 ms.
        pulse.playTogether(
            ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.05f, 1f),
            ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.05f, 1f),
            ObjectAnimator.ofFloat(view, "alpha", 1f, 0.8f, 1f)
        )
        pulse.duration = 450
        pulse.interpolator = ZH_INTERPOLATOR
        pulse.start()
    }

    /**
     * 抖动提示(错误输入)
     */
    fun shake(view: View, context: android.content.Context? = null) {
        if (context != null && !isAnimEnabled(context)) return
        view.animate().cancel()
        val shake = AnimatorSet()
        // The swing shrinks from 12 to 8 to 4 pixels over 7 segments of 60 ms each, which gives a
        // damped shake that ends centred.
        shake.playTogether(
            ObjectAnimator.ofFloat(view, "translationX", 0f, -12f, 12f, -8f, 8f, -4f, 4f, 0f)
        )
        shake.duration = 420
        shake.interpolator = DecelerateInterpolator()
        shake.start()
    }

    /**
     * 翻转切换
     */
    fun flip(view: View, context: android.content.Context? = null) {
        if (context != null && !isAnimEnabled(context)) return
        view.animate().cancel()
        // The first half turns the view edge-on at 90 degrees while dimming it, taking 180 ms.
        val flip1 = AnimatorSet()
        flip1.playTogether(
            ObjectAnimator.ofFloat(view, "rotationY", 0f, 90f),
            ObjectAnimator.ofFloat(view, "alpha", 1f, 0.3f)
        )
        flip1.duration = 180
        flip1.interpolator = ZH_INTERPOLATOR

        // The second half starts at -90 rather than 90, so the view seems to keep turning in the
        // same direction; the whole flip takes 460 ms.
        val flip2 = AnimatorSet()
        flip2.playTogether(
            ObjectAnimator.ofFloat(view, "rotationY", -90f, 0f),
            ObjectAnimator.ofFloat(view, "alpha", 0.3f, 1f)
        )
        flip2.duration = 280
        flip2.interpolator = ZH_INTERPOLATOR

        val both = AnimatorSet()
        both.playSequentially(flip1, flip2)
        // rotationY and alpha are reset only if the view is still attached to a window.
        both.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (view.isAttachedToWindow) {
                    view.rotationY = 0f
                    view.alpha = 1f
                }
            }
        })
        both.start()
    }

    /**
     * 交叉淡入淡出（两页面间切换的平滑过渡）
     */
    fun crossFade(oldView: View?, newView: View?, duration: Long = 280, context: android.content.Context? = null) {
        // When disabled, the views are swapped by visibility alone; oldView's alpha and scale are
        // not reset.
        if (context != null && !isAnimEnabled(context)) {
            oldView?.visibility = View.GONE
            newView?.visibility = View.VISIBLE
            newView?.alpha = 1f
            return
        }
        // Either view may be null; a null side is skipped in every step.
        oldView?.animate()?.cancel()
        newView?.animate()?.cancel()

        // Only attached views animate: a detached oldView keeps its visibility, and a detached
        // newView is not made visible.
        oldView?.takeIf { it.isAttachedToWindow }?.apply {
            // The end action runs only if the fade finishes, because ViewPropertyAnimator skips
            // end actions on cancel; a cancelled fade leaves oldView visible at partial alpha.
            animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
                .setDuration(duration).setInterpolator(ZH_FAST_OUT_SLOW_IN)
                .withEndAction { visibility = View.GONE }
                .start()
        }
        newView?.takeIf { it.isAttachedToWindow }?.apply {
            // The new view shrinks from 1.04 while the old one shrinks toward 0.96, so both move
            // the same way and read as one zoom.
            alpha = 0f
            scaleX = 1.04f
            scaleY = 1.04f
            visibility = View.VISIBLE
            animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(duration).setInterpolator(ZH_FAST_OUT_SLOW_IN)
                .withLayer()
                .start()
        }
    }

    /**
     * 点赞/心形弹跳
     */
    fun like(view: View, context: android.content.Context? = null) {
        if (context != null && !isAnimEnabled(context)) return
        view.animate().cancel()
        val anim = AnimatorSet()
        // The scale jumps to 1.35, dips to 0.9 and settles, while the rotation wobbles between -10
        // and 8 degrees over the same 480 ms.
        anim.playTogether(
            ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.35f, 0.9f, 1.05f, 1f),
            ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.35f, 0.9f, 1.05f, 1f),
            ObjectAnimator.ofFloat(view, "rotation", 0f, -10f, 8f, -4f, 0f)
        )
        anim.duration = 480
        anim.interpolator = ZH_OVERSHOOT
        anim.start()
    }

    /**
     * 成功动画（弹入+弹性缩放，用于操作完成反馈）
     */
    fun successPop(view: View, context: android.content.Context? = null) {
        // With animations off, the view is forced to full alpha and scale and made visible.
        if (context != null && !isAnimEnabled(context)) {
            view.alpha = 1f
            view.scaleX = 1f
            view.scaleY = 1f
            view.visibility = View.VISIBLE
            return
        }
        view.animate().cancel()
        // The view is made visible only after alpha is 0 and scale is 0.3, so it does not flash at
        // full size before the pop.
        view.alpha = 0f
        view.scaleX = 0.3f
        view.scaleY = 0.3f
        view.visibility = View.VISIBLE

        val anim = AnimatorSet()
        // With three scale keyframes, the 1.1 peak comes halfway, at about 160 ms, before the
        // scale eases back to 1.
        anim.playTogether(
            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(view, "scaleX", 0.3f, 1.1f, 1f),
            ObjectAnimator.ofFloat(view, "scaleY", 0.3f, 1.1f, 1f)
        )
        anim.duration = 320
        anim.interpolator = ZH_OVERSHOOT
        anim.start()
    }

    /**
     * 点击反馈(Click Feedback)
     * 按下缩放 -> 自动弹回，模拟真实物理按钮
     */
    fun tap(view: View, context: android.content.Context? = null) {
        if (context != null && !isAnimEnabled(context)) return
        view.animate().cancel()
        // The press shrinks for 80 ms and the rebound takes 140 ms, 220 ms in all; if a new tap
        // cancels the press, the end action does not run and the new tap starts from the current
        // scale.
        view.animate()
            .scaleX(0.96f)
            .scaleY(0.96f)
            .setDuration(80)
            .setInterpolator(ZH_FAST_OUT_SLOW_IN)
            .withEndAction {
                // The rebound starts only while the view is attached, so a view detached mid-press
                // stays at 0.96.
                if (view.isAttachedToWindow) {
                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(140)
                        .setInterpolator(ZH_OVERSHOOT)
                        .start()
                }
            }
            .start()
    }

    /**
     * 列表项增强入场动画（位移+轻微缩放+交错延迟）
     * @param direction 0=上滑(默认), 1=从右侧滑入, 2=从左侧滑入
     */
    fun listItemEnterAdvanced(view: View, position: Int, direction: Int = 0, context: android.content.Context? = null) {
        // Gated by the list flag, not the global animation flag.
        if (context != null && !isListAnimEnabled(context)) return
        view.animate().cancel()
        view.alpha = 0f
        view.scaleX = 0.92f
        view.scaleY = 0.92f

        // Any direction other than 1 or 2, including negative values, falls through to the upward
        // slide.
        when (direction) {
            1 -> { view.translationX = 80f }
            2 -> { view.translationX = -80f }
            else -> { view.translationY = 40f }
        }

        val anim = AnimatorSet()
        val props = mutableListOf<Animator>(
            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(view, "scaleX", 0.92f, 1f),
            ObjectAnimator.ofFloat(view, "scaleY", 0.92f, 1f)
        )
        // The translation track must start from the same offset set above, or the view would jump
        // on the first frame.
        when (direction) {
            1 -> props.add(ObjectAnimator.ofFloat(view, "translationX", 80f, 0f))
            2 -> props.add(ObjectAnimator.ofFloat(view, "translationX", -80f, 0f))
            else -> props.add(ObjectAnimator.ofFloat(view, "translationY", 40f, 0f))
        }

        anim.playTogether(props)
        anim.duration = 360
        // The stagger is 40 ms per position for the first eight only: position 7 waits 280 ms,
        // while position 8 and later start at once rather than being capped.
        anim.startDelay = if (position < 8) (position * 40L) else 0L
        anim.interpolator = ZH_FAST_OUT_SLOW_IN
        // All five properties are reset on end and on cancel, so a recycled view is never left
        // scaled or offset.
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.alpha = 1f
                view.scaleX = 1f
                view.scaleY = 1f
                view.translationX = 0f
                view.translationY = 0f
            }
            override fun onAnimationCancel(animation: Animator) {
                view.alpha = 1f
                view.scaleX = 1f
                view.scaleY = 1f
                view.translationX = 0f
                view.translationY = 0f
            }
        })
        anim.start()
    }

    /**
     * 网格项入场动画（缩放+弹性入场，适合2列/瀑布流）
     */
    fun gridItemEnter(view: View, position: Int, spanCount: Int = 2, context: android.content.Context? = null) {
        if (context != null && !isListAnimEnabled(context)) return
        // Row and column come from integer division and remainder, so spanCount must be nonzero.
        // With span 2, position 5 is row 2, column 1, giving 60 + 15 = 75 ms; position 20 gives
        // 300 ms, capped to 240 ms.
        val delay = ((position / spanCount) * 30L + (position % spanCount) * 15L).coerceAtMost(240L)
        view.animate().cancel()
        view.alpha = 0f
        view.scaleX = 0.85f
        view.scaleY = 0.85f

        view.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(300)
            .setStartDelay(delay)
            .setInterpolator(ZH_OVERSHOOT)
            .withLayer()
            .start()
    }

    /**
     * FAB 入场/退场动画
     * show=true 入场, show=false 退场
     */
    fun fabToggle(view: View, show: Boolean, context: android.content.Context? = null) {
        // With animations off, visibility, translationY and alpha are set directly, so a FAB
        // hidden earlier by the animated path is fully opaque when shown this way.
        if (context != null && !isAnimEnabled(context)) {
            view.visibility = if (show) View.VISIBLE else View.GONE
            view.translationY = 0f
            view.alpha = 1f
            return
        }
        view.animate().cancel()
        // When showing, the view is made visible only after its start state is set, then rises 80
        // px into place with an overshoot.
        if (show) {
            view.alpha = 0f
            view.translationY = 80f
            view.visibility = View.VISIBLE
            view.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(260)
                .setInterpolator(ZH_OVERSHOOT)
                .withLayer()
                .start()
        } else {
            // When hiding, the animation starts from the current alpha and offset. GONE is set
            // only if it finishes; a later show cancels it and resets alpha to 0 anyway.
            view.animate()
                .alpha(0f)
                .translationY(80f)
                .setDuration(180)
                .setInterpolator(ZH_FAST_OUT_SLOW_IN)
                .withEndAction {
                    view.visibility = View.GONE
                }
                .start()
        }
    }

    /**
     * 计数变化动画（用于徽章/数字变化时的弹性冲击）
     */
    fun numberBump(view: android.widget.TextView, context: android.content.Context? = null) {
        if (context != null && !isAnimEnabled(context)) return
        view.animate().cancel()
        // The scale goes up to 1.2 in 150 ms and back down in 180 ms; only scale changes, never
        // the text.
        view.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(150)
            .setInterpolator(ZH_OVERSHOOT)
            .withEndAction {
                // The return to normal size runs only while attached, so a view detached mid-bump
                // keeps its enlarged scale.
                if (view.isAttachedToWindow) {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(180)
                        .setInterpolator(ZH_FAST_OUT_SLOW_IN).start()
                }
            }
            .start()
    }

    /**
     * 自动检测视图大小选择合适的点击反馈
     */
    fun clickFeedback(view: View, context: android.content.Context? = null) {
        // There is no flag check here, because tap and bounce each check it. The 200 dp threshold
        // is 500 px at density 2.5: a 600 px wide card gets tap, and a 48 dp button gets bounce.
        val density = view.resources.displayMetrics.density
        val threshold = 200f * density
        if (view.width > threshold || view.height > threshold) {
            tap(view, context)
        } else {
            bounce(view, context)
        }
    }
}

/**
 * 为 View 绑定点击反馈动画：手指按下时触发 ZHAnimator.clickFeedback
 */
fun View.applyClickFeedback(context: Context? = null) = apply {
    // Setting this listener replaces any OnTouchListener the view already had.
    setOnTouchListener { v, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Feedback fires on ACTION_DOWN only, before any click is confirmed, so a press that
            // turns into a scroll still animates.
            ZHAnimator.clickFeedback(v, context)
        }
        false // 不消费事件，让 OnClick 正常工作
    }
}

/**
 * 为多个 View 统一绑定反馈动画
 */
fun applyClickFeedback(context: Context? = null, vararg views: View) {
    // Every view gets the same context, so one flag setting controls all of them.
    views.forEach { it.applyClickFeedback(context) }
}
