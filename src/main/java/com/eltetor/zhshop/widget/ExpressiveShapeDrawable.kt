package com.eltetor.zhshop.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * 以表现力形状填充并描边的背景，铺满 View 的边界。
 */
class ExpressiveShapeDrawable(
    private val type: ExpressiveShapeType,
    private val fillColor: Int,
    private val strokeColor: Int,
    private val strokeWidth: Float
) : Drawable() {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillColor }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = strokeColor
        style = Paint.Style.STROKE
        this.strokeWidth = this@ExpressiveShapeDrawable.strokeWidth
    }
    private val path = Path()

    override fun draw(canvas: Canvas) {
        // 内缩半个描边宽度，描边不被边界裁掉
        val rect = RectF(bounds).apply { inset(strokeWidth / 2f, strokeWidth / 2f) }
        val points = ExpressiveShapes.getSampledPoints(type)
        ExpressiveShapes.buildMorphedPath(points, points, 0f, rect, path)
        canvas.drawPath(path, fillPaint)
        if (strokeWidth > 0f) canvas.drawPath(path, strokePaint)
    }

    override fun setAlpha(alpha: Int) {
        // 与颜色自带的透明度相乘
        fillPaint.alpha = Color.alpha(fillColor) * alpha / 255
        strokePaint.alpha = Color.alpha(strokeColor) * alpha / 255
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
