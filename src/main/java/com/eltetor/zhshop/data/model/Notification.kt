package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 站内通知
 */
data class Notification(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("priority") val priority: String? = null,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null
)
