package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 论坛帖子的回复
 */
data class ForumReply(
    @SerializedName("id") val id: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("author") val author: AuthUser? = null,
    @SerializedName("author_id") val authorId: String? = null,
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("user_id") val userId: String? = null
)
