/*
 * Holds search results: an app list with its total, plus forum posts and a posts total, both of
 * which may be null.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class SearchData(
    @SerializedName("apps") val apps: List<AppItem> = emptyList(),
    @SerializedName("apps_total") val appsTotal: Int = 0,
    @SerializedName("forum_posts") val forumPosts: List<ForumPost>? = null,
    @SerializedName("posts_total") val postsTotal: Int? = null
)
