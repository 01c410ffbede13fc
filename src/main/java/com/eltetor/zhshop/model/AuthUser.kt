package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 登录用户资料（/auth/me 与登录响应中的 user）
 */
data class AuthUser(
    @SerializedName("id") val id: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("bio") val bio: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("role_label") val roleLabel: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("stats") val stats: UserStats? = null,
    @SerializedName("badges") val badges: List<UserBadge>? = null
)
