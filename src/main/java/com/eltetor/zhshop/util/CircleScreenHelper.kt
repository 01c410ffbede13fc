/*
 * Adapts a view for round displays in three independent ways: clipping it to a centred circle,
 * adding padding in proportion to its smaller side, and drawing a faint oval stroke as its
 * foreground. The padding and the stroke need real dimensions. Each of them therefore registers a
 * layout listener that waits for the first layout with a non-zero size, applies itself once and
 * unregisters. applyCircleAdaptation runs all three, and only the clip takes effect immediately.
 */
package com.eltetor.zhshop.util

import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider

/**
 * 圆形屏幕适配辅助
 * -----------------------------------------------
 * 面向方形/矩形 UI 在圆形屏设备上的快速适配方案。
 *
 * 问题：方形 UI 在圆形屏上四角会被裁切，内容可能被截断。
 * 解决：提供三种适配策略，按需选用。
 *
 * 使用方式:
 *   1. applyCircleClip(view)     → 整个窗口剪裁为圆形（最简单粗暴）
 *   2. applyCircleSafeInset(view, ratio) → 根据屏幕尺寸自动计算安全内边距
 *   3. applyCircleBorderGlow(view)       → 仅圆形边缘添加光晕，不裁切内容
 *
 * 方案 1 适合快速遮挡四角，方案 2 适合精细内边距调整，
 * 方案 3 适合希望保留方形内容、仅添加圆形视觉风格的场景。
 */
object CircleScreenHelper {

    // ==================== 方案 1: 整体圆形裁切 ====================
    //
    // 将 View 裁剪为圆形，四角内容不会溢出
    // 缺点：方形边角颜色会被裁掉，视觉可能不完整

    fun applyCircleClip(view: View) {
        view.outlineProvider = CircleOutlineProvider
        view.clipToOutline = true
    }

    /**
     * A single instance serves every clipped view. It reads the size from the view it is asked
     * about and keeps no per-view state.
     */
    private object CircleOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val w = view.width
            val h = view.height
            // Before the view has a size, this returns without setting an oval.
            if (w == 0 || h == 0) return
            // 内接圆：直径 = min(w, h)
            val d = minOf(w, h)
            // Centres the inscribed circle along the longer axis. For example, a 1080×1200 view
            // gets d = 1080 and the oval (0, 60, 1080, 1140).
            outline.setOval(
                (w - d) / 2,
                (h - d) / 2,
                (w - d) / 2 + d,
                (h - d) / 2 + d
            )
        }
    }

    // ==================== 方案 2: 安全区内边距 ====================
    //
    // 根据圆形内接正方形比例，自动计算四边安全内边距
    // 适合方形容器中的重要内容不被圆形屏边缘遮挡
    //
    // 安全区比例推导：
    //   圆形屏安全区 ≈ 圆心内接正方形
    //   正方形边长 = 直径 / √2
    //   每侧留空 = (直径 - 正方形边长) / 2 / 直径
    //           = (1 - 1/√2) / 2
    //           ≈ 0.146 (14.6%)
    //   这里取 0.08 (8%) 较为保守，大部分内容可见
    //   如需更保守用 0.12，更激进用 0.05

    private const val SAFE_INSET_RATIO = 0.08f  // 8% 安全边距

    fun applyCircleSafeInset(view: View, ratio: Float = SAFE_INSET_RATIO) {
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (v.width <= 0 || v.height <= 0) return
                // Removing the listener makes the padding apply only once, but calling this method
                // twice on one view adds the inset twice.
                v.removeOnLayoutChangeListener(this)
                // The inset is added on top of the existing padding. For example, a 400×500 view
                // with ratio 0.08 gains 32 px on every side.
                val inset = (minOf(v.width, v.height) * ratio).toInt()
                v.setPadding(
                    v.paddingLeft + inset,
                    v.paddingTop + inset,
                    v.paddingRight + inset,
                    v.paddingBottom + inset
                )
            }
        })
    }

    // ==================== 方案 3: 圆形边缘光晕 ====================
    //
    // 不裁切内容，仅在圆形边缘添加描边光晕来暗示圆形屏
    // 适合希望保留完整方形内容、仅视觉上适配圆形屏的场景

    private const val BORDER_ALPHA = 50  // 光晕透明度 20%

    fun applyCircleBorderGlow(view: View) {
        // View.foreground can only be set from API 23, so older devices get no glow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (v.width <= 0 || v.height <= 0) return
                v.removeOnLayoutChangeListener(this)
                val d = minOf(v.width, v.height).toFloat()
                // The stroke is 0.6% of the smaller side with a 1 px floor: 400 gives 2 px, and
                // 100 gives 1 px.
                val strokeWidth = (d * 0.006f).toInt().coerceAtLeast(1)
                val glow = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.TRANSPARENT)
                    setStroke(strokeWidth, Color.argb(BORDER_ALPHA, 0xFF, 0x6B, 0x6B))
                }
                // The inset uses the fixed SAFE_INSET_RATIO, so a 400 px side gives 32 px. The new
                // drawable replaces any foreground already set.
                v.foreground = InsetDrawable(glow, (d * SAFE_INSET_RATIO).toInt())
            }
        })
    }

    // ==================== 便捷方法 ====================

    /**
     * 一键适配：圆形裁切 → 内边距 → 边缘光晕
     */
    fun applyCircleAdaptation(view: View, ratio: Float = SAFE_INSET_RATIO) {
        applyCircleClip(view)
        applyCircleSafeInset(view, ratio)
        applyCircleBorderGlow(view)
    }
}
