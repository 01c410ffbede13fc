package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 收藏夹详情
 */
data class CollectionDetailResponse(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("creator_name") val creatorName: String? = null,
    @SerializedName("subscription_count") val subscriptionCount: Int = 0,
    @SerializedName("tags") val tags: List<String> = emptyList(),
    @SerializedName("items") val items: List<AppListItem> = emptyList()
)
