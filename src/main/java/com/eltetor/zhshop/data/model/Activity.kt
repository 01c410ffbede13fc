package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 用户动态（活动时间线与关注信息流的条目）
 */
data class Activity(
    @SerializedName("id") val id: String = "",
    @SerializedName("activity_type") val activityType: String = "",
    @SerializedName("content") val content: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)

/** 信息流条目与用户动态同形 */
typealias FeedItem = Activity
