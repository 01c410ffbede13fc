/*
 * Gson-mapped feed entry that may embed a SocialUserProfile alongside its type, content and
 * timestamp.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * Absent strings default to empty, while userId, profile and createdAt stay null.
 */
data class FeedActivityItem(
    @SerializedName("id")            val id: String = "",
    @SerializedName("activity_type") val activityType: String = "",
    @SerializedName("user_id")       val userId: String? = null,
    @SerializedName("profile")       val profile: SocialUserProfile? = null,
    @SerializedName("content")       val content: String = "",
    @SerializedName("created_at")    val createdAt: String? = null
)
