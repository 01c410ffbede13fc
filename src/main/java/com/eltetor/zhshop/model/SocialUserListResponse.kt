package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 用户广场 / 用户搜索结果
 */
data class SocialUserListResponse(
    @SerializedName("items") val items: List<SocialUserProfile> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
