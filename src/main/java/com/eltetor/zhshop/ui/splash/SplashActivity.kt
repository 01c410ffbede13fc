package com.eltetor.zhshop.ui.splash

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.eltetor.zhshop.ui.widget.ZHColors
import com.eltetor.zhshop.ui.widget.build3DGradient
import kotlin.math.min

/**
 * 启动页。其 Logo 视图 [ZHLogoView] 也供设置页的动画预览复用。
 */
class SplashActivity : AppCompatActivity() {

    /**
     * ZH Logo：强调红的 3D 圆形底，中间白色粗体“ZH”，随视图大小缩放。
     */
    class ZHLogoView(context: Context) : View(context) {

        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            background = build3DGradient(ZHColors.AccentRed, min(w, h) / 2f)
            textPaint.textSize = min(w, h) * 0.4f
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // 基线下移半个字高，使文字垂直居中
            val y = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText("ZH", width / 2f, y, textPaint)
        }
    }
}
