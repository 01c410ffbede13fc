/*
 * Draws a circular badge: a filled circle in badgeColor, plus a white bold centred number when
 * count is positive. Both properties repaint only when their value actually changes. A default
 * 18dp square size is set as layout params at construction.
 */
package com.eltetor.zhshop.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * ZHBadge — 数字角标 🔴
 *
 * 纯 View 自绘：始终绘制圆形背景，仅在 count > 0 时绘制数字。
 */
class ZHBadge @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }

    var count: Int = 0
        set(value) {
            // Assigning the same value skips invalidate(). Zero or negative counts draw only the
            // circle.
            if (field == value) return
            field = value
            invalidate() // 仅在状态变化时重绘
        }

    var badgeColor: Int = ZHColors.BadgeRed
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density

    // 固定尺寸 18dp
    private val baseSize = (18f * density).toInt()

    init {
        // These are only defaults: a parent that adds the view with its own params replaces them.
        layoutParams = ViewGroup.LayoutParams(baseSize, baseSize)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The radius comes from the shorter side, so a non-square size still gives a round badge
        // that fits inside the view.
        val r = minOf(width, height) / 2f

        // 绘制圆形背景
        paint.color = badgeColor
        canvas.drawCircle(cx, cy, r, paint)

        // 绘制数字（count > 0 时才有内容）
        if (count > 0) {
            textPaint.textSize = r * 1.2f
            // Counts of 100 or more are shown as "99+" to keep the text within the circle; for
            // example, 150 displays as "99+".
            val text = if (count > 99) "99+" else "$count"
            // 垂直居中
            textPaint.getFontMetrics(textMetrics)
            // Ascent is negative, so this centres the glyph box on cy. For example, with ascent
            // -10, descent 3 and cy 9, the baseline is 9 + 3.5 = 12.5.
            val textY = cy - (textMetrics.descent + textMetrics.ascent) / 2f
            canvas.drawText(text, cx, textY, textPaint)
        }
    }

    /**
     * Reused by every onDraw to avoid allocating. It is initialised during construction, before
     * any draw can happen.
     */
    private val textMetrics = Paint.FontMetrics()
}
