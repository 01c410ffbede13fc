package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 帖子回复（楼层）
 */
data class ForumReply(
    @SerializedName("id") val id: String = "",
    @SerializedName("floor_num") val floorNum: Int = 0,
    @SerializedName("author_name") val authorName: String = "",
    @SerializedName("content") val content: String = "",
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("created_at") val createdAt: String? = null
)
