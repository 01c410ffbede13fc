package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 首页 Banner 广告
 */
data class Ad(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("link_url") val linkUrl: String? = null
)
