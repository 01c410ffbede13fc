package com.eltetor.zhshop.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * 动态背景：深色天幕上两团缓慢漂移、呼吸的极光（流光动态背景），
 * 以及手指滑过时跟随的光晕和向外扩散的涟漪（手势光感交互）。
 * 配色随页面场景（BackgroundStyleManager.BgMode）变化。
 */
class DynamicBackgroundView(context: Context) : View(context) {

    var mode = BackgroundStyleManager.BgMode.DEFAULT
        set(value) { field = value; invalidate() }
    var ambientEnabled = false
        set(value) { field = value; invalidate() }
    var gestureEnabled = false
        set(value) { field = value; if (!value) { ripples.clear(); pressed = false }; invalidate() }

    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * dp
    }

    /** 涟漪：x, y, 出现时刻 */
    private val ripples = ArrayList<Triple<Float, Float, Long>>()
    private var pressed = false
    private var touchX = 0f
    private var touchY = 0f
    private val location = IntArray(2)

    /** 场景对应的底色与两团极光的颜色 */
    private fun palette(): IntArray = when (mode) {
        BackgroundStyleManager.BgMode.DEFAULT -> intArrayOf(0xFF0B0F13.toInt(), 0xFF4FC3F7.toInt(), 0xFF7E57C2.toInt())
        BackgroundStyleManager.BgMode.DETAIL -> intArrayOf(0xFF0A1114.toInt(), 0xFF26C6DA.toInt(), 0xFF66BB6A.toInt())
        BackgroundStyleManager.BgMode.ERROR -> intArrayOf(0xFF150B0C.toInt(), 0xFFEF5350.toInt(), 0xFFFF7043.toInt())
        BackgroundStyleManager.BgMode.FORUM -> intArrayOf(0xFF12100B.toInt(), 0xFFFFB74D.toInt(), 0xFFEC407A.toInt())
    }

    /** 手指位置换算到本 View 坐标后记录光晕与涟漪 */
    fun onGesture(ev: MotionEvent) {
        if (!gestureEnabled) return
        getLocationOnScreen(location)
        val x = ev.rawX - location[0]
        val y = ev.rawY - location[1]
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { pressed = true; ripples.add(Triple(x, y, SystemClock.uptimeMillis())) }
            // 滑动时每移动 24dp 留下一圈涟漪
            MotionEvent.ACTION_MOVE -> if (ripples.lastOrNull()?.let { hypot(x - it.first, y - it.second) > 24f * dp } != false) {
                ripples.add(Triple(x, y, SystemClock.uptimeMillis()))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pressed = false
        }
        touchX = x
        touchY = y
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val colors = palette()
        canvas.drawColor(colors[0])
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val now = SystemClock.uptimeMillis()
        var animating = false

        if (ambientEnabled) {
            // 约 20 秒一个周期的低频漂移与呼吸
            val t = (now % 20_000L) / 20_000.0 * 2 * Math.PI
            val r = maxOf(w, h) * (0.55f + 0.05f * sin(t * 2).toFloat())
            drawGlow(canvas, w * (0.3f + 0.15f * cos(t).toFloat()), h * (0.3f + 0.1f * sin(t).toFloat()), r, colors[1], 0x38)
            drawGlow(canvas, w * (0.7f - 0.15f * sin(t).toFloat()), h * (0.75f + 0.1f * cos(t).toFloat()), r, colors[2], 0x30)
            animating = true
        }

        if (gestureEnabled) {
            if (pressed) drawGlow(canvas, touchX, touchY, 56f * dp, colors[1], 0x60)
            ripples.removeAll { now - it.third > RIPPLE_MS }
            for ((x, y, start) in ripples) {
                val f = (now - start) / RIPPLE_MS.toFloat()
                ripplePaint.color = colors[1]
                ripplePaint.alpha = ((1f - f) * 160).toInt()
                canvas.drawCircle(x, y, 8f * dp + f * 64f * dp, ripplePaint)
            }
            animating = animating || ripples.isNotEmpty()
        }
        if (animating) postInvalidateOnAnimation()
    }

    private fun drawGlow(canvas: Canvas, x: Float, y: Float, radius: Float, color: Int, alpha: Int) {
        val center = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        paint.shader = RadialGradient(x, y, radius, center, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        canvas.drawCircle(x, y, radius, paint)
    }

    private companion object {
        const val RIPPLE_MS = 700L
    }
}
