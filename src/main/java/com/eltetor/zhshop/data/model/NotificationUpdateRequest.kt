package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 通知更新请求
 */
data class NotificationUpdateRequest(
    @SerializedName("is_read")
    val isRead: Boolean? = null,
    @SerializedName("is_archived")
    val isArchived: Boolean? = null
)
