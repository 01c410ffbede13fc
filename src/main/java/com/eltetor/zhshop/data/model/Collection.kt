package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 收藏夹列表条目
 */
data class Collection(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("creator_name") val creatorName: String? = null,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("subscription_count") val subscriptionCount: Int = 0,
    @SerializedName("tags") val tags: List<String> = emptyList()
)
