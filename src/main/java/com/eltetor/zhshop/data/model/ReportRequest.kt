package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 举报应用请求
 */
data class ReportRequest(
    @SerializedName("reason") val reason: String
)
