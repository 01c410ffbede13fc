package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 我的动态流（关注的人的动态）
 */
data class FeedListResponse(
    @SerializedName("list") val list: List<FeedActivityItem> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
