/*
 * Holds one banner's title, subtitle, optional image and link, and the start and end colors of its
 * gradient background. When no colors are given, the gradient defaults to the blue-to-cyan pair
 * set in the constructor.
 */
package com.eltetor.zhshop.ui

import android.graphics.Color

/**
 * Banner 广告展示数据模型，带渐变背景色
 */
data class BannerItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String? = null,
    val linkUrl: String? = null,
    val bgColorStart: Int = Color.parseColor("#FF0D47A1"),
    val bgColorEnd: Int = Color.parseColor("#FF00B8D4")
) {
    /**
     * DEFAULTS provides three built-in banners, each with its own color pair. The first has no
     * link, and the other two use links prefixed with "internal:" rather than web addresses.
     */
    companion object {
        /** 默认 Banner 列表 */
        val DEFAULTS = listOf(
            BannerItem(
                id = "ad_zhshop",
                title = "zhshop 探索中心",
                subtitle = "发现专为腕表定制的精品应用",
                bgColorStart = Color.parseColor("#FF0052D4"),
                bgColorEnd = Color.parseColor("#FF00E5FF")
            ),
            BannerItem(
                id = "ad_forum",
                title = "极客社区",
                subtitle = "交流心得，探索腕上无限可能",
                bgColorStart = Color.parseColor("#FF4A148C"),
                bgColorEnd = Color.parseColor("#FF818CF8"),
                linkUrl = "internal:forum"
            ),
            BannerItem(
                id = "ad_rejected",
                title = "拒绝广场",
                subtitle = "透明公开，查看审核拒绝记录",
                bgColorStart = Color.parseColor("#FF991B1B"),
                bgColorEnd = Color.parseColor("#FFF43F5E"),
                linkUrl = "internal:rejected"
            )
        )
    }
}
