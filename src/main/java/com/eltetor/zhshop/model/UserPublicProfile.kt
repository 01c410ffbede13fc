package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 用户公开资料（/users/{id}）
 */
data class UserPublicProfile(
    @SerializedName("id") val id: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("username") val username: String = "",
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("bio") val bio: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("role_label") val roleLabel: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("joined_at") val joinedAt: String? = null,
    @SerializedName("follower_count") val followerCount: Int? = null,
    @SerializedName("following_count") val followingCount: Int? = null,
    @SerializedName("is_following") val isFollowing: Boolean = false,
    @SerializedName("is_mutual") val isMutual: Boolean? = null,
    @SerializedName("is_deleted") val isDeleted: Boolean? = null,
    @SerializedName("is_self") val isSelf: Boolean = false,
    @SerializedName("fallback_username") val fallbackUsername: String? = null,
    @SerializedName("stats") val stats: UserStats? = null,
    @SerializedName("badges") val badges: List<UserBadge> = emptyList()
)
