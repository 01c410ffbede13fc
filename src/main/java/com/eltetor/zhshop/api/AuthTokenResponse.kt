package com.eltetor.zhshop.api

/**
 * Holds the access and refresh tokens and their lifetime from an auth response.
 */
data class AuthTokenResponse(
    val access_token: String,
    val refresh_token: String,
    val expires_in: Long
)
