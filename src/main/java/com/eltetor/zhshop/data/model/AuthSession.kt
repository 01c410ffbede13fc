package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 登录会话（登录/注册响应的 data）；与 Activity 版本的 AuthSession 不同，user 必有
 */
data class AuthSession(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Int,
    @SerializedName("user") val user: AuthUser
)
