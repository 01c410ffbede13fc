/*
 * One page of notifications with total, page number and page_size; defaults are page 1 holding 20
 * items.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class NotificationListResponse(
    @SerializedName("list") val list: List<AppNotification> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20
)
