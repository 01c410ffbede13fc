package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 通知列表响应
 */
data class NotificationListResponse(
    @SerializedName("list")
    val list: List<Notification> = emptyList(),
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("unread_count")
    val unreadCount: Int = 0,
    @SerializedName("page")
    val page: Int = 1,
    @SerializedName("page_size")
    val pageSize: Int = 20
)
