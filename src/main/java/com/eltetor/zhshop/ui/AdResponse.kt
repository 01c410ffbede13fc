package com.eltetor.zhshop.ui

/**
 * Banner 广告响应数据模型
 */
data class AdResponse(
    val id: String = "",
    val title: String = "",
    val image_url: String? = null,
    val link_url: String? = null,
    val position: String? = null,
    val sort_order: Int = 0
)
