package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 点赞状态（应用、帖子、回复）
 */
data class LikeStatusResponse(
    @SerializedName("liked") val liked: Boolean = false,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("message") val message: String? = null
)
