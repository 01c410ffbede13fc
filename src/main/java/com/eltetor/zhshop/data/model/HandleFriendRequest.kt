package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 处理好友请求（如 accept）
 */
data class HandleFriendRequest(
    @SerializedName("action") val action: String
)
