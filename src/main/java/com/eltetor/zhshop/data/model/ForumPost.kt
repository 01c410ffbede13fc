package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 论坛帖子
 */
data class ForumPost(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("content") val content: String? = null,
    @SerializedName("author_name") val authorName: String = "",
    @SerializedName("board") val board: ForumBoard? = null,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("view_count") val viewCount: Int = 0,
    @SerializedName("reply_count") val replyCount: Int = 0,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("apps") val apps: List<App> = emptyList(),
    @SerializedName("created_at") val createdAt: String? = null
)
