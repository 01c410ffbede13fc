package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 后端通用响应信封：{"code":0,"message":"ok","data":...}
 */
data class ApiResponse<T>(
    @SerializedName("code") val code: Int? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("data") val data: T? = null
)
