/*
 * Draws a fixed-size round back button: a translucent white oval background with a bold light-grey
 * "‹" label that fills the frame and is centred. A click is forwarded to the onClick lambda, which
 * can be assigned at any time after construction. Measurement ignores the parent's constraints and
 * always reports 36dp square.
 */
package com.eltetor.zhshop.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * ZHBackButton — 自定义浮动返回按钮
 *
 * 半透明白色圆形背景 + 浅灰色粗体字符 ‹，固定 36dp 尺寸
 */
class ZHBackButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Read at click time rather than when the listener is installed, so a later assignment takes
     * effect. While it is null, clicks are still consumed but do nothing.
     */
    var onClick: (() -> Unit)? = null

    private val density = resources.displayMetrics.density
    /**
     * 36dp in pixels, truncated; for example, a density of 2.75 gives 99 px.
     */
    private val btnSize = (36f * density).toInt()

    init {
        // 半透明白色圆形背景
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.argb(46, 255, 255, 255))
        }
        background = bg

        // 浅灰色 ‹ 字符
        val label = TextView(context).apply {
            text = "‹"
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 20f)
            setTextColor(Color.parseColor("#FFE0E0E0"))
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        // MATCH_PARENT in both directions plus CENTER gravity keeps the glyph centred in whatever
        // square onMeasure settles on.
        addView(label, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        isClickable = true
        setOnClickListener { onClick?.invoke() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both specs are replaced with EXACTLY btnSize, so wrap_content, match_parent or fixed
        // layout sizes all end up 36dp square.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(btnSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(btnSize, MeasureSpec.EXACTLY)
        )
    }
}
