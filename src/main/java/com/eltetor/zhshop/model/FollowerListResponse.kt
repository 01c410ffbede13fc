package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 用户的粉丝列表
 */
data class FollowerListResponse(
    @SerializedName("list") val list: List<SocialUserProfile> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
