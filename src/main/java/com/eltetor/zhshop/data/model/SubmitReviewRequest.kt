package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 发表评价请求
 */
data class SubmitReviewRequest(
    @SerializedName("rating") val rating: Int,
    @SerializedName("comment") val comment: String
)
