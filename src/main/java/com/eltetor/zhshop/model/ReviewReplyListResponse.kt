package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 评论的回复列表
 */
data class ReviewReplyListResponse(
    @SerializedName("list") val list: List<ReviewReplyResultData> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
