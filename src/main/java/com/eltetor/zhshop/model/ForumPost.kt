package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 论坛帖子
 */
data class ForumPost(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("content") val content: String? = null,
    @SerializedName("author_id") val authorId: String? = null,
    @SerializedName("author") val author: AuthUser? = null,
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("board_id") val boardId: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category") val category: ForumCategory? = null,
    @SerializedName("board") val board: ForumCategory? = null,
    @SerializedName("view_count") val viewCount: Int = 0,
    @SerializedName("reply_count") val replyCount: Int = 0,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("is_top") val isTop: Boolean = false,
    @SerializedName("is_essence") val isEssence: Boolean = false,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("is_locked") val isLocked: Boolean = false,
    @SerializedName("image_urls") val imageUrls: List<String>? = null,
    @SerializedName("short_content") val shortContent: String? = null,
    @SerializedName("tags") val tags: List<String>? = null,
    @SerializedName("apps") val apps: List<ForumLinkedApp>? = null,
    @SerializedName("attachments") val attachments: List<Attachment?>? = null
) {
    /**
     * 帖子附件
     */
    data class Attachment(
        @SerializedName("file_url") val fileUrl: String = "",
        @SerializedName("is_image") val isImage: Boolean = false
    )
}
