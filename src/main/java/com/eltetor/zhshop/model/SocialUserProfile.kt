package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 社交列表中的用户资料（用户搜索、粉丝、关注、动态作者）
 */
data class SocialUserProfile(
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("username") val username: String = "",
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("bio") val bio: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("follower_count") val followerCount: Int = 0,
    @SerializedName("following_count") val followingCount: Int = 0,
    @SerializedName("is_following") val isFollowing: Boolean = false,
    @SerializedName("is_mutual") val isMutual: Boolean = false
)
