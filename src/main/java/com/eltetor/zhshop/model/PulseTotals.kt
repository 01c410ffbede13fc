/*
 * Counts of apps, users, downloads and forum posts, read from snake_case keys and defaulting to
 * zero.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class PulseTotals(
    @SerializedName("apps") val apps: Int = 0,
    @SerializedName("users") val users: Int = 0,
    @SerializedName("downloads") val downloads: Int = 0,
    @SerializedName("forum_posts") val forumPosts: Int = 0
)
