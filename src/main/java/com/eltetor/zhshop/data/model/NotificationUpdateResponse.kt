package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 通知更新响应
 */
data class NotificationUpdateResponse(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("is_read")
    val isRead: Boolean = false,
    @SerializedName("is_archived")
    val isArchived: Boolean = false
)
