package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 应用更新提醒
 */
data class UpdateNotification(
    @SerializedName("id") val id: String = "",
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("app") val app: AppItem? = null,
    @SerializedName("new_version") val newVersion: String? = null,
    @SerializedName("update_notes") val updateNotes: String? = null
)
