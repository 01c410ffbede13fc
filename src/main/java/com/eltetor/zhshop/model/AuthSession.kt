/*
 * Carries the login tokens and user, mapped by Gson from snake_case keys; strings default to empty
 * and expiresIn to zero.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class AuthSession(
    @SerializedName("access_token")
    val accessToken: String = "",
    @SerializedName("refresh_token")
    val refreshToken: String = "",
    @SerializedName("expires_in")
    val expiresIn: Long = 0,
    @SerializedName("user")
    val user: AuthUser? = null
)
