package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 在线状态
 */
data class PresenceInfo(
    @SerializedName("status") val status: String = "offline",
    @SerializedName("last_seen_at") val lastSeenAt: String? = null
)
