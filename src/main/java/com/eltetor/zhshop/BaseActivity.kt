/*
 * Provides a common base for activities that scales fonts, draws edge to edge, adds swipe-back and
 * a dynamic background, and keeps content clear of the system bars. Font scaling happens first, in
 * attachBaseContext and applyOverrideConfiguration, so the activity's resources use the scaled
 * context. onCreate makes the window transparent and edge to edge and installs fade-through window
 * transitions. onPostCreate runs after the subclass has set its layout, so it can wrap the content
 * for swipe-back, inject the background and pad the user's content view. onResume reapplies card
 * style, refreshes background streams and runs the security checks, and every touch is also
 * forwarded to the background host.
 */
package com.eltetor.zhshop

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.transition.platform.MaterialContainerTransform
import com.google.android.material.transition.platform.MaterialFadeThrough
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.api.FontSizeManager
import com.eltetor.zhshop.security.EntropyRollingChain
import com.eltetor.zhshop.security.IntegrityGuard
import com.eltetor.zhshop.security.SecurityWatchdog
import com.eltetor.zhshop.security.TwinWatchdog
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.DynamicBackgroundHost
import com.eltetor.zhshop.widget.DynamicBackgroundView
import com.eltetor.zhshop.widget.SwipeBackLayout

/**
 * 所有 Activity 的基类，统一处理：
 * 1. 滑动返回（SwipeBackLayout）
 * 2. 动态背景（DynamicBackgroundHost）
 * 3. 字体大小缩放（FontSizeManager）
 * 4. 系统栏适配（状态栏/导航栏/刘海/键盘，全局防遮挡）
 * 5. 窗口过渡动画（Material Motion）
 * 6. 返回按钮（统一关闭页面）
 *
 * 使用方式：
 *   class MyActivity : BaseActivity() {
 *       override fun isSwipeBackEnabled() = true   // 可选，默认 true
 *       override fun shouldApplySystemBarInsets() = true // 可选，默认 true
 *   }
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Stays null when swipe-back is disabled or wrapping threw, so setSwipeBackGestureEnabled then
     * does nothing.
     */
    private var swipeBackLayout: SwipeBackLayout? = null

    /**
     * Wrapping here, before any resources are read, means this activity's resources come from the
     * context FontSizeManager returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontSizeManager.wrapContext(newBase))
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // A non-null override configuration gets the stored font scale before it is passed on;
        // null is forwarded unchanged.
        overrideConfiguration?.let {
            it.fontScale = FontSizeManager.getFontScale(this)
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置系统栏沉浸式
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With the decor no longer fitting system windows, content draws behind these transparent
        // bars, which is why applySystemBarInsets pads the content view later.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // False requests light icons suited to dark bar backgrounds.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false

        // 设置窗口过渡动画
        setupWindowTransitions()
    }

    // 设置窗口过渡，每一步单独容错
    private fun setupWindowTransitions() {
        // 清除默认过渡
        runCatching { window.enterTransition = null }
        // Each transition step sits in its own runCatching, so a failure in one step does not skip
        // the others.
        runCatching { window.exitTransition = null }

        // 过渡时长，读取失败时使用 300ms
        val duration = runCatching {
            // If the resource is missing or cannot be read, the duration falls back to 300 ms.
            resources.getInteger(com.eltetor.zhshop.R.integer.motion_duration_medium_2).toLong()
        }.getOrDefault(300L)

        // Activity 返回过渡
        runCatching {
            // The return and reenter transitions are separate MaterialFadeThrough instances that
            // share one duration.
            val returnTransition = MaterialFadeThrough()
            returnTransition.duration = duration
            window.returnTransition = returnTransition
        }
        runCatching {
            val reenterTransition = MaterialFadeThrough()
            reenterTransition.duration = duration
            window.reenterTransition = reenterTransition
        }

        // 允许过渡重叠
        runCatching {
            window.allowEnterTransitionOverlap = true
        }
        runCatching {
            window.allowReturnTransitionOverlap = true
        }
    }

    /**
     * These overrides only forward to super; wrapping and inset handling wait until onPostCreate.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // 滑动返回
        if (isSwipeBackEnabled()) {
            try {
                // A failure here is swallowed and swipe-back is silently off. It must run before
                // applySystemBarInsets, because findUserContentView looks for the SwipeBackLayout
                // as the first child of content.
                swipeBackLayout = SwipeBackLayout.wrapActivity(this)
            } catch (_: Throwable) {
            }
        }

        // 动态背景
        DynamicBackgroundHost.inject(this)

        // 系统栏适配
        applySystemBarInsets()
    }

    /**
     * 全局系统栏适配：自动为页面内容 View 设置 padding，
     * 防止状态栏、导航栏、刘海、键盘与内容重叠。
     * 子类可通过覆写 shouldApplySystemBarInsets() 返回 false 来禁用。
     */
    private fun applySystemBarInsets() {
        if (!shouldApplySystemBarInsets()) return
        // Nothing is padded when the subclass opts out or when no content view can be found.
        val contentView = findUserContentView() ?: return

        // 读取初始 padding（只读取一次）
        val initialStart = (contentView.getTag(R.id.tag_initial_padding_left) as? Int)
            ?: contentView.paddingLeft.also { contentView.setTag(R.id.tag_initial_padding_left, it) }
        // Each side reads its original padding from a view tag, and the first run stores the
        // current padding there, so a later run never stacks insets on already-inset padding.
        // Example: top padding 16 and status bar 24 store 16 and give 40, and a re-run still
        // starts from 16.
        val initialTop = (contentView.getTag(R.id.tag_initial_padding_top) as? Int)
            ?: contentView.paddingTop.also { contentView.setTag(R.id.tag_initial_padding_top, it) }
        val initialEnd = (contentView.getTag(R.id.tag_initial_padding_right) as? Int)
            ?: contentView.paddingRight.also { contentView.setTag(R.id.tag_initial_padding_right, it) }
        val initialBottom = (contentView.getTag(R.id.tag_initial_padding_bottom) as? Int)
            ?: contentView.paddingBottom.also { contentView.setTag(R.id.tag_initial_padding_bottom, it) }

        // On every insets dispatch, the combined mask takes the larger inset of bars, cutout and
        // keyboard on each side. With a 48 navigation bar and a 300 keyboard, bottom padding
        // becomes the initial value plus 300.
        ViewCompat.setOnApplyWindowInsetsListener(contentView) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
            )
            view.setPadding(
                initialStart + bars.left,
                initialTop + bars.top,
                initialEnd + bars.right,
                initialBottom + bars.bottom
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // The listener is attached after layout, so this forces a first pass instead of waiting
        // for the next inset change.
        ViewCompat.requestApplyInsets(contentView)
    }

    /**
     * 找到用户实际的内容 View。
     * 优先查找 SwipeBackLayout 内部的子 View（跳过 DynamicBackgroundView），
     * 这样滑动返回功能不受影响；如果没有 SwipeBackLayout，则返回 content 容器中第一个非动态背景的子 View。
     */
    private fun findUserContentView(): View? {
        val decorContainer = findViewById<ViewGroup>(android.R.id.content) ?: return null
        // There is nothing to pad if the content container is missing or empty.
        if (decorContainer.childCount == 0) return null

        val firstChild = decorContainer.getChildAt(0)
        // When a SwipeBackLayout is the first child, padding goes to its first non-background
        // child, so the swipe container itself is not padded.
        if (firstChild is SwipeBackLayout) {
            // 按顺序查找 SwipeBackLayout 内第一个用户内容 View
            for (i in 0 until firstChild.childCount) {
                val child = firstChild.getChildAt(i)
                // 跳过 DynamicBackgroundView（特征：类型或 setTag("dynamic_bg_view_tag")）
                if (child is DynamicBackgroundView || child.tag == "dynamic_bg_view_tag") continue
                return child
            }
            // 只有 SwipeBackLayout 的内容 View，返回它（避免给 DynamicBackgroundView 设置 padding）
            return firstChild
        }

        // 没有 SwipeBackLayout 包裹，遍历 decor view 的子 View，跳过 DynamicBackgroundView
        for (i in 0 until decorContainer.childCount) {
            val child = decorContainer.getChildAt(i)
            if (child is DynamicBackgroundView || child.tag == "dynamic_bg_view_tag") continue
            return child
        }
        // Reached only when every child is a background view, so the first of those is returned.
        return firstChild
    }

    /**
     * 是否应用全局系统栏适配。默认 true。
     * 如果某个页面有特殊布局（如全屏游戏），可以返回 false。
     */
    open fun shouldApplySystemBarInsets(): Boolean = true

    /** 是否启用滑动返回，默认 true */
    open fun isSwipeBackEnabled(): Boolean = true

    override fun onResume() {
        super.onResume()
        // The card style is reapplied to the whole tree on every resume, so style changes made on
        // other screens show on return.
        runCatching {
            findViewById<View>(android.R.id.content)?.let { root ->
                CardStyleManager.applyToViewTree(root)
            }
        }
        runCatching {
            // Both stream flags are read again from BackgroundStyleManager on each resume rather
            // than cached.
            DynamicBackgroundHost.updateAmbientStream(this, BackgroundStyleManager.isAmbientStreamEnabled(this))
            DynamicBackgroundHost.updateGestureStream(this, BackgroundStyleManager.isGestureStreamEnabled(this))
        }
        // 每次页面 onResume 时执行一次安全自检
        runCatching {
            // The whole check runs inside runCatching, so an exception from any of these calls
            // never aborts onResume.
            TwinWatchdog.start(this)
            SecurityWatchdog.ping(this)
            // If the quick canary check fails, active defense runs. Otherwise the probe is fed 256
            // and the current time XORed with this instance's hash code.
            if (!IntegrityGuard.quickCanaryCheck(this)) {
                IntegrityGuard.performActiveDefense(this)
            } else {
                // 金丝雀存活时，把当前时间作为额外熵源注入滚动链
                EntropyRollingChain.feedProbe(
                    256,
                    System.currentTimeMillis() xor hashCode().toLong()
                )
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The background host sees every non-null event first and its errors are ignored, but only
        // super's result is returned, so it never consumes a touch.
        ev?.let { runCatching { DynamicBackgroundHost.dispatchTouchEvent(this, it) } }
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        // 统一返回行为：关闭当前页面
        // 子类可通过 setSwipeBackGestureEnabled(false) 禁用滑动返回，
        // 但系统返回键始终关闭页面
        try {
            // super.onBackPressed is not called, so the back key finishes the activity without
            // going through callbacks registered on the back-pressed dispatcher.
            finish()
        } catch (_: Throwable) {
            finish()
        }
    }

    /** 启动页面过渡（Fade through 淡入淡出通过） */
    protected fun startActivityWithFadeThrough(intent: Intent) {
        try {
            // Scene transition options without shared elements play the window transitions. If
            // that fails, a plain start with the fade_through animations is used.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this)
            ActivityCompat.startActivity(this, intent, options.toBundle())
        } catch (_: Throwable) {
            startActivity(intent)
            @Suppress("DEPRECATION")
            overridePendingTransition(R.anim.fade_through_enter, R.anim.fade_through_exit)
        }
    }

    /** 启动页面过渡（携带共享元素） */
    protected fun startActivityWithContainerTransform(
        intent: Intent,
        vararg sharedElements: androidx.core.util.Pair<View, String>
    ) {
        // With no shared elements, the call is handled as a fade-through launch.
        if (sharedElements.isEmpty()) {
            startActivityWithFadeThrough(intent)
            return
        }
        try {
            // Each pair's view and name become one shared element. On failure, this falls back to
            // the fade-through launch, which has its own plain fallback.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                this, *sharedElements.map { Pair.create(it.first, it.second) }.toTypedArray()
            )
            ActivityCompat.startActivity(this, intent, options.toBundle())
        } catch (_: Throwable) {
            startActivityWithFadeThrough(intent)
        }
    }

    /** 设置共享元素 enter/return 过渡 */
    protected fun setupContainerTransformEnter(
        containerColor: Int = getColor(R.color.surface),
        scrimColor: Int = Color.TRANSPARENT
    ) {
        try {
            val transform = MaterialContainerTransform().apply {
                // The same transform is used for enter and return, so going back plays it in
                // reverse. Any failure leaves the shared-element transitions at their defaults.
                duration = resources.getInteger(R.integer.motion_duration_emphasized).toLong()
                this.containerColor = containerColor
                this.scrimColor = scrimColor
                fadeMode = MaterialContainerTransform.FADE_MODE_THROUGH
            }
            window.sharedElementEnterTransition = transform
            window.sharedElementReturnTransition = transform
        } catch (_: Throwable) {}
    }

    /** 设置下拉刷新 */
    protected fun setupSwipeRefresh(
        swipe: SwipeRefreshLayout,
        block: () -> Unit
    ) {
        // Two spinner colours from the theme are used, drawn on the surface_variant background.
        swipe.setColorSchemeColors(
            getColor(R.color.primary),
            getColor(R.color.primary_dark)
        )
        swipe.setProgressBackgroundColorSchemeColor(
            getColor(R.color.surface_variant)
        )
        // Each pull runs block; this listener does not call the open onRefresh.
        swipe.setOnRefreshListener { block() }
    }

    /** 刷新 */
    protected fun setRefreshing(swipe: SwipeRefreshLayout, refreshing: Boolean) {
        // Setting the state from code does not notify the refresh listener.
        swipe.setRefreshing(refreshing)
    }

    /** 设置是否禁用滑动返回手势 */
    protected fun setSwipeBackGestureEnabled(enabled: Boolean) {
        swipeBackLayout?.setGestureEnabled(enabled)
    }

    /** 子类可覆写的刷新回调，默认空实现 */
    open fun onRefresh() {}

    /** 退出当前页面（带过渡动画） */
    protected fun finishWithMotion() {
        // finishAfterTransition runs the return transitions set above before the activity
        // finishes.
        finishAfterTransition()
    }
}
