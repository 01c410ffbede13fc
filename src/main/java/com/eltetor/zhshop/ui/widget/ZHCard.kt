/*
 * A vertical LinearLayout card with fixed 14dp padding, 6dp elevation and a rounded gradient
 * background that is rebuilt from cardColor whenever that color changes. Each time the card is
 * attached to a window it may start an entrance animation. It cancels and drops that animation on
 * detach, so a later attach starts a fresh one.
 */
package com.eltetor.zhshop.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewPropertyAnimator
import android.widget.LinearLayout

/**
 * 卡片容器组件：统一处理卡片的圆角、内边距、margin以及入场动画。
 */
class ZHCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density

    /**
     * Read on each attach, so a change only affects the next attach.
     */
    var animateOnAttach: Boolean = true
        set(value) { field = value }

    private var attachAnim: ViewPropertyAnimator? = null

    // 卡片基础颜色，默认为渐变的第一个颜色
    var cardColor: Int = ZHColors.DefaultCard
        set(value) {
            // Skips rebuilding the background when the same color is set again.
            if (field != value) {
                field = value
                applyBackground()
            }
        }

    /**
     * Kotlin runs initializers in declaration order, so density and cardColor are already set
     * here; applyBackground depends on both.
     */
    init {
        orientation = VERTICAL
        // 统一内边距：14dp
        setPadding((14 * density).toInt(), (14 * density).toInt(), (14 * density).toInt(), (14 * density).toInt())

        // 全局统一间距： margin 8dp
        (layoutParams as? MarginLayoutParams)?.apply {
            val margin = (8 * density).toInt()
            topMargin = margin
            bottomMargin = margin
        }

        // 阴影与高度
        elevation = 6f * density
        
        // 应用初始背景
        applyBackground()
    }
    
    private fun applyBackground() {
        val cornerRadius = 14f * density
        // Truncated to whole pixels: at density 3 this gives 1.5, then 1px.
        val strokeWidth = (0.5f * density).toInt() // 极细的描边
        val bg = build3DGradient(
            cardColor,
            cornerRadius,
            shadeColor(cardColor, dark = 8), // 比主色深一点点的描边
            strokeWidth,
            15, // 上部提亮
            18  // 底部变暗
        )
        background = bg
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (animateOnAttach && ZHAnimator.isAnimEnabled(context)) {
            attachAnim = ZHAnimator.cardEnter(this, context = context)
        }
    }

    override fun onDetachedFromWindow() {
        attachAnim?.cancel()
        attachAnim = null
        super.onDetachedFromWindow()
    }
}
