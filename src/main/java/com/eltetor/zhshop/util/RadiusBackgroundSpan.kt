/*
 * Draws a range of text on a rounded-rectangle background in its own colors, with horizontal
 * padding inside the shape and margin outside it. getSize tells the layout how wide the range will
 * be, and draw then paints the shape and the text at the x the layout gives. The shared Paint's
 * color is changed for each part and put back afterwards.
 */
package com.eltetor.zhshop.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

class RadiusBackgroundSpan(
    private val bgColor: Int,
    private val textColor: Int,
    private val radiusDp: Float = 6f,
    private val paddingHDp: Float = 6f,
    private val paddingVDp: Float = 2f,
    private val marginHDp: Float = 4f
) : ReplacementSpan() {

    /**
     * The dp values are turned into pixels once, when the span is built, using
     * ZHSizeUtil.dp(Float), which returns an unrounded Float.
     */
    private val paddingH = ZHSizeUtil.dp(paddingHDp)
    private val paddingV = ZHSizeUtil.dp(paddingVDp)
    private val marginH = ZHSizeUtil.dp(marginHDp)
    private val radius = ZHSizeUtil.dp(radiusDp)

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        val w = paint.measureText(text, start, end)
        // Reserves padding and margin on both sides. Example at density 2: 40px of text plus 2×12
        // plus 2×8 gives 80. fm is left unchanged, so the line height comes from the font alone.
        return (w + paddingH * 2 + marginH * 2).roundToInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val textWidth = paint.measureText(text, start, end)
        val fm = paint.fontMetrics
        val baseline = y.toFloat()

        // ascent is negative, so the rectangle reaches paddingV above the glyph tops and paddingV
        // below the descent, and it can extend past the line's top and bottom.
        val rectTop = baseline + fm.ascent - paddingV
        val rectBottom = baseline + fm.descent + paddingV

        // A span that starts at text index 0 gets no left margin, so its shape sits flush at x.
        val contentX = x + if (start == 0) 0f else marginH
        val rectRight = contentX + textWidth + paddingH * 2

        // The Paint belongs to the caller, so its color is saved and restored to keep text drawn
        // after this span in its own color.
        val oldColor = paint.color
        paint.color = bgColor
        canvas.drawRoundRect(
            RectF(contentX, rectTop, rectRight, rectBottom),
            radius,
            radius,
            paint
        )

        paint.color = textColor
        canvas.drawText(
            text,
            start,
            end,
            contentX + paddingH,
            baseline,
            paint
        )

        paint.color = oldColor
    }
}
