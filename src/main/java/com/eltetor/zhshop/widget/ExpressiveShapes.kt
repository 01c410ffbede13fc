package com.eltetor.zhshop.widget

import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/**
 * 表现力形状的轮廓采样与变形：每种形状沿一周取相同数量的点（坐标在 [-1, 1]），
 * 两个形状按点逐一插值即得到中间形态，再映射到目标矩形内。
 */
object ExpressiveShapes {
    private const val SAMPLES = 120

    private val cache = HashMap<ExpressiveShapeType, FloatArray>()

    /** 形状轮廓的采样点，x、y 交替排列 */
    fun getSampledPoints(type: ExpressiveShapeType): FloatArray = cache.getOrPut(type) {
        val points = FloatArray(SAMPLES * 2)
        for (i in 0 until SAMPLES) {
            val t = 2 * Math.PI * i / SAMPLES
            val c = cos(t)
            val s = sin(t)
            // 超椭圆（药丸、超椭圆）按参数方程取点，其余按极坐标半径起伏取点
            val (x, y) = when (type) {
                ExpressiveShapeType.PILL -> superEllipse(c, s, 6.0)
                ExpressiveShapeType.SQUIRCLE -> superEllipse(c, s, 4.0)
                else -> {
                    val r = when (type) {
                        ExpressiveShapeType.CLOVER -> 0.8 + 0.2 * cos(4 * t)
                        ExpressiveShapeType.SCALLOP -> 0.92 + 0.08 * cos(10 * t)
                        ExpressiveShapeType.STAR_4 -> 0.7 + 0.3 * cos(4 * t)
                        else -> 0.88 + 0.12 * cos(8 * t)
                    }
                    r * c to r * s
                }
            }
            points[i * 2] = x.toFloat()
            points[i * 2 + 1] = y.toFloat()
        }
        points
    }

    private fun superEllipse(c: Double, s: Double, n: Double) =
        sign(c) * abs(c).pow(2 / n) to sign(s) * abs(s).pow(2 / n)

    /** 按 progress（0 = from，1 = to）插值两组采样点，把闭合轮廓写入 out，铺满 bounds */
    fun buildMorphedPath(from: FloatArray, to: FloatArray, progress: Float, bounds: RectF, out: Path) {
        out.reset()
        val halfW = bounds.width() / 2f
        val halfH = bounds.height() / 2f
        for (i in 0 until minOf(from.size, to.size) / 2) {
            val x = from[i * 2] + (to[i * 2] - from[i * 2]) * progress
            val y = from[i * 2 + 1] + (to[i * 2 + 1] - from[i * 2 + 1]) * progress
            val px = bounds.centerX() + x * halfW
            val py = bounds.centerY() + y * halfH
            if (i == 0) out.moveTo(px, py) else out.lineTo(px, py)
        }
        out.close()
    }
}
