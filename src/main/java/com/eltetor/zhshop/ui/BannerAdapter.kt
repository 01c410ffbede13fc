/*
 * Turns ads into banner items, ordered by ascending sort_order with ties kept in input order. A
 * blank id becomes "ad_" plus sort_order, e.g. 3 gives ad_3.
 */
package com.eltetor.zhshop.ui

/**
 * 将 API 请求的 List<AdResponse> 转换为 Banner 展示模型 List<BannerItem>
 */
fun List<AdResponse>.toBannerItems(): List<BannerItem> {
    return this.sortedBy { it.sort_order }.map { ad ->
        BannerItem(
            id = if (ad.id.isBlank()) "ad_${ad.sort_order}" else ad.id,
            title = ad.title,
            subtitle = "",
            imageUrl = ad.image_url,
            linkUrl = ad.link_url
        )
    }
}
