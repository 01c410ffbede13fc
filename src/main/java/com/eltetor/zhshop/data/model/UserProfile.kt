package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 个人资料（/auth/me）
 */
data class UserProfile(
    @SerializedName("id") val id: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("username") val username: String = "",
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("bio") val bio: String? = null,
    @SerializedName("role") val role: String = "user",
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("stats") val stats: UserStats? = null,
    @SerializedName("badges") val badges: List<UserBadge> = emptyList()
)
