package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 用户统计数据
 */
data class UserStats(
    @SerializedName("apps_published") val appsPublished: Int = 0,
    @SerializedName("forum_posts") val forumPosts: Int = 0,
    @SerializedName("forum_points") val forumPoints: Int = 0,
    @SerializedName("checkin_streak") val checkinStreak: Int = 0,
    @SerializedName("reply_count") val replyCount: Int = 0
)
