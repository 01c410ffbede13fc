package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 点赞某条评论的用户列表
 */
data class ReviewLikeListResponse(
    @SerializedName("list") val list: List<SocialUserProfile> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
