package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 举报响应
 */
data class ReportResponse(
    @SerializedName("id")
    val id: String,

    @SerializedName("app_id")
    val appId: String,

    @SerializedName("reason")
    val reason: String,

    @SerializedName("status")
    val status: String,

    @SerializedName("message")
    val message: String
)
