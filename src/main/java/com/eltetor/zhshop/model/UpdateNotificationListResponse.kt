package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 应用更新提醒列表
 */
data class UpdateNotificationListResponse(
    @SerializedName("list") val list: List<UpdateNotification> = emptyList()
)
