package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 发帖请求
 */
data class ForumCreatePostRequest(
    @SerializedName("title") val title: String,
    @SerializedName("content") val content: String,
    @SerializedName("author") val author: String,
    @SerializedName("board_id") val boardId: String
)
