package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 点赞评论的结果
 */
data class ReviewLikeResultData(
    @SerializedName("is_liked") val isLiked: Boolean = false,
    @SerializedName("like_count") val likeCount: Int = 0
)
