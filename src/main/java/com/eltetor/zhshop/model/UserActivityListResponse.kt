package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 某个用户的动态列表
 */
data class UserActivityListResponse(
    @SerializedName("list") val list: List<FeedActivityItem> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
