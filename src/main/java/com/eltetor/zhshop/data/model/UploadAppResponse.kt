package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 上传应用响应；apk 为服务端解析结果
 */
data class UploadAppResponse(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("version") val version: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("message") val message: String? = null,
    @SerializedName("apk") val apk: ApkParseInfo? = null
)
