/*
 * Theme colors as ARGB ints, parsed once when the object is first used; ZHCard takes DefaultCard
 * as its starting cardColor.
 */
package com.eltetor.zhshop.ui.widget

import android.graphics.Color

/**
 * 粉红主题色彩定义。
 * 卡片渐变色、分隔线色、强调色集中在这里，方便统一改色。
 */
object ZHColors {

    // ---- 强调色 ----
    val AccentRed   = Color.parseColor("#FF6B6B")

    // ---- 卡片渐变三色（亮 → 中 → 暗） ----
    val PinkTop     = Color.parseColor("#FFE8E8")   // 最亮
    val PinkMid     = Color.parseColor("#FFD9D9")   // 中间
    val PinkBottom  = Color.parseColor("#FFCFCF")   // 最暗

    // ---- 半透明渐变（营造"影子层"效果） ----
    val GhostTop    = Color.argb(60, 255, 230, 230)
    /**
     * Color.argb takes alpha first, on a 0 to 255 scale, so these ghost colors are partly
     * transparent.
     */
    val GhostBottom = Color.argb(30, 255, 200, 200)

    // ---- 分隔线 ----
    val DividerStartEnd = Color.parseColor("#00FFB8B8")   // 两端透明
    val DividerMid      = Color.parseColor("#FFFF8A95")   // 中央深色

    // ---- 徽章红 ----
    val BadgeRed    = Color.parseColor("#E84545")

    // ---- 卡片基础色 ----
    val DefaultCard = Color.parseColor("#FFE8E8")
}
