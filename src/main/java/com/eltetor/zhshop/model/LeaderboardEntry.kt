package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 排行榜条目；metric 为上传数、评论数或赞助金额（元）
 */
data class LeaderboardEntry(
    @SerializedName("rank") val rank: Int = 0,
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("username") val username: String = "",
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("metric") val metric: Double = 0.0,
    @SerializedName("note") val note: String? = null
)
