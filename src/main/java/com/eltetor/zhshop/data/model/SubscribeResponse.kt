package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 应用订阅状态
 */
data class SubscribeResponse(
    @SerializedName("subscribed") val subscribed: Boolean = false,
    @SerializedName("message") val message: String? = null
)
