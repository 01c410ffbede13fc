/*
 * Builds rounded vertical-gradient backgrounds for views, with a light stop, the base color and a
 * dark stop, plus a thin stroke. The default radius is half the shorter side, so both 3D methods
 * need the view's real size and otherwise wait for the next pre-draw pass. applyDualLayer3D also
 * pads a container and gives it a fading gradient that shows behind the content as a shadow. The
 * glass methods only load drawable resources and raise the view with elevation.
 */
package com.eltetor.zhshop.ui.widget

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import com.eltetor.zhshop.R

/**
 * 给卡片添加 3D 立体背景：
 * - 默认圆角为短边一半（胶囊/椭圆形）
 * - 顶部高光 + 底部阴影的竖向渐变
 * - 轻描边增强厚重感
 * - 可选半透明阴影底层，模拟下方影子
 */
object ZHCardBackground {

    /**
     * 直接给 view 设置一个 3D 椭圆背景。
     * view.width / height 为 0 时用 doOnPreDraw 延迟到布局完成。
     *
     * @param baseColor 卡片主色（会根据这个色阶生成渐变）
     * @param cornerPx 圆角，null 表示椭圆/胶囊
     * @param strokeColor 边框色（默认半透明强调红）
     * @param strokeWidthPx 边框宽度
     * @param lightFactor 顶部高光程度 0 ~ 1（越大越亮）
     * @param darkFactor 底部阴影程度 0 ~ 1（越大越暗）
     */
    fun apply3DEllipse(
        view: View,
        baseColor: Int = 0xFF1F1F1F.toInt(),
        cornerPx: Float? = null, // null 表示椭圆
        strokeColor: Int = 0x55FF6B6B, // 半透明强调红
        strokeWidthPx: Int = 1, // 边角细线
        lightFactor: Float = 0.18f,
        darkFactor: Float = 0.35f
    ) {
        if (view.width > 0 && view.height > 0) {
            view.background = build(view, baseColor, cornerPx, strokeColor, strokeWidthPx, lightFactor, darkFactor)
        } else {
            // The callback runs once before the next draw; if the view is still zero-sized then,
            // no background is set.
            view.doOnPreDraw {
                if (view.width > 0 && view.height > 0) {
                    view.background = build(view, baseColor, cornerPx, strokeColor, strokeWidthPx, lightFactor, darkFactor)
                }
            }
        }
    }

    private fun build(
        view: View,
        base: Int,
        cornerPx: Float?,
        strokeColor: Int,
        strokeWidthPx: Int,
        lightFactor: Float,
        darkFactor: Float
    ): android.graphics.drawable.GradientDrawable {
        // Factors are scaled by 100 and truncated before they reach shadeColor, so 0.18 becomes
        // 18; the top stop passes its value positionally and the bottom stop passes it as dark.
        val w = view.width
        val h = view.height
        // For a 300x120 view with no cornerPx the radius is 60, so the short ends become full
        // half-circles.
        val radius = cornerPx ?: minOf(w, h) / 2f

        // 3D 渐变：顶部亮 → 中间基线色 → 底部暗
        return android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                shadeColor(base, (lightFactor * 100).toInt()),
                base,
                shadeColor(base, dark = (darkFactor * 100).toInt())
            )
        ).apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            // One radius for all four corners; the stroke follows that rounded outline.
            cornerRadius = radius
            setStroke(strokeWidthPx, strokeColor)
        }
    }

    /**
     * 双层方案：
     * - container 背景为半透明阴影渐变（假阴影），并用 padding 外扩 shadowOffsetPx
     * - content 背景为 3D 渐变卡片
     */
    fun applyDualLayer3D(
        container: android.view.ViewGroup,
        content: View,
        baseColor: Int = 0xFF1F1F1F.toInt(),
        shadowOffsetPx: Int = 4,
        shadowColor: Int = 0xCC000000.toInt(), // 黑色 80%
        cornerPx: Float? = null,
        strokeColor: Int = 0x55FF6B6B, // 半透明强调红
        strokeWidthPx: Int = 1 // 边角细线
    ) {
        val w = content.width
        val h = content.height
        // Until content is measured, this re-invokes itself from doOnPreDraw with the same
        // arguments, and does nothing if the size is still zero then.
        if (w <= 0 || h <= 0) {
            content.doOnPreDraw {
                if (content.width > 0 && content.height > 0) {
                    applyDualLayer3D(
                        container, content, baseColor, shadowOffsetPx, shadowColor,
                        cornerPx, strokeColor, strokeWidthPx
                    )
                }
            }
            return
        }
        val radius = cornerPx ?: minOf(w, h) / 2f

        // 影子层（容器背景，圆角比卡片大 shadowOffsetPx）
        container.background = android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(shadowColor, Color.TRANSPARENT)
        ).apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            // Widening the radius by the offset keeps the shadow outline parallel to the card:
            // content of 200x80 with offset 4 gives 40 for the card and 44 for the container.
            cornerRadius = radius + shadowOffsetPx
        }
        // Padding on every side, in raw pixels, leaves a band of the container's gradient visible
        // around the content; that gradient fades from shadowColor at the top to transparent at
        // the bottom.
        container.setPadding(shadowOffsetPx, shadowOffsetPx, shadowOffsetPx, shadowOffsetPx)

        // 卡片层（顶层，带 3D 渐变和描边）
        content.background = build(content, baseColor, radius, strokeColor, strokeWidthPx, 0.18f, 0.35f)
    }

    /**
     * 最简方案：给 item 卡片直接用玻璃背景（drawable）。
     */
    fun applyGlassV2(view: View) {
        view.background = ContextCompat.getDrawable(view.context, R.drawable.bg_card_glass_v2)
        // 加浮起阴影
        view.elevation = 6f * view.resources.displayMetrics.density
    }

    /**
     * 给可点击区域用的玻璃背景。
     */
    fun applyGlassV2Clickable(view: View) {
        view.background = ContextCompat.getDrawable(view.context, R.drawable.bg_item_app_card_v2)
        view.elevation = 6f * view.resources.displayMetrics.density
    }
}
