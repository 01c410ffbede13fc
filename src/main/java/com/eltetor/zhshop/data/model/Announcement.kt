package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 首页公告
 */
data class Announcement(
    @SerializedName("title") val title: String = "",
    @SerializedName("content") val content: String = "",
    @SerializedName("type") val type: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
