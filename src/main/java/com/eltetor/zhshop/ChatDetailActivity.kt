package com.eltetor.zhshop

import android.util.Base64
import com.google.gson.Gson
import com.eltetor.zhshop.api.AuthManager

// Helper to extract user ID from JWT access token payload
private fun AuthManager.getUserIdFromToken(): String? {
    val token = this.getAccessToken() ?: return null
    val parts = token.split(".")
    if (parts.size < 2) return null
    return try {
        val payload = parts[1]
        // The JWT payload is base64url, so URL_SAFE is needed for '-' and '_'.
        val decodedBytes = Base64.decode(payload, Base64.URL_SAFE)
        val decodedString = String(decodedBytes, Charsets.UTF_8)
        // Falls back from "sub" to "user_id"; a malformed token yields null instead of throwing.
        val jsonObject = Gson().fromJson(decodedString, Map::class.java)
        (jsonObject["sub"] ?: jsonObject["user_id"]) ?.toString()
    } catch (e: Exception) {
        null
    }
}
