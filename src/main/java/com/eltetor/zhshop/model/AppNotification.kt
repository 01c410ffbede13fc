package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 常规通知（回复、点赞、收藏、系统）
 */
data class AppNotification(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null
)
