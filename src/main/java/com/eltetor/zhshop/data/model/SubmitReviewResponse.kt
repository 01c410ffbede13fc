package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 发表评价响应
 */
data class SubmitReviewResponse(
    @SerializedName("message") val message: String? = null
)
