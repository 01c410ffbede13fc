package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 用户关注的人列表
 */
data class FollowingListResponse(
    @SerializedName("list") val list: List<SocialUserProfile> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
