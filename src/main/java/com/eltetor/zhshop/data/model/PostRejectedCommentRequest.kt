package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 创建被拒留言的请求体
 */
data class PostRejectedCommentRequest(
    @SerializedName("author_name") val authorName: String,
    @SerializedName("content") val content: String
)
