package com.eltetor.zhshop.ui.widget

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * 按百分比调亮或调暗颜色（保留 alpha）：light 向白色靠拢，dark 向黑色靠拢，0..100。
 * 例如 shadeColor(c, 15) 提亮 15%，shadeColor(c, dark = 8) 压暗 8%。
 */
fun shadeColor(color: Int, light: Int = 0, dark: Int = 0): Int {
    fun mix(c: Int): Int {
        val lighter = c + (255 - c) * light.coerceIn(0, 100) / 100
        return lighter - lighter * dark.coerceIn(0, 100) / 100
    }
    return Color.argb(Color.alpha(color), mix(Color.red(color)), mix(Color.green(color)), mix(Color.blue(color)))
}

/**
 * 3D 立体背景：顶部提亮 → 主色 → 底部压暗的竖向渐变，可带描边。
 * shadowDx / shadowDy（百分比）把渐变中点移到 (dx%, dy%)，中点越靠上，下方的暗部越大、按钮越“厚”；
 * 为 0 时中点居中。
 */
fun build3DGradient(
    color: Int,
    cornerRadius: Float,
    strokeColor: Int = shadeColor(color, dark = 10),
    strokeWidth: Int = 0,
    lightPercent: Int = 18,
    darkPercent: Int = 22,
    shadowDx: Int = 0,
    shadowDy: Int = 0
): Drawable = GradientDrawable(
    GradientDrawable.Orientation.TOP_BOTTOM,
    intArrayOf(shadeColor(color, lightPercent), color, shadeColor(color, dark = darkPercent))
).apply {
    shape = GradientDrawable.RECTANGLE
    this.cornerRadius = cornerRadius
    if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    if (shadowDx > 0 || shadowDy > 0) setGradientCenter(shadowDx / 100f, shadowDy / 100f)
}
