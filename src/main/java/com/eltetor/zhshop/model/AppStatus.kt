/*
 * Holds three per-user flags for an app, mapped by Gson from snake_case JSON keys, each defaulting
 * to false.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class AppStatus(
    @SerializedName("is_favorited")
    val isFavorited: Boolean = false,
    @SerializedName("is_subscribed")
    val isSubscribed: Boolean = false,
    @SerializedName("is_liked")
    val isLiked: Boolean = false
)
