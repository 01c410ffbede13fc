package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 回帖请求
 */
data class ForumCreateReplyRequest(
    @SerializedName("content") val content: String,
    @SerializedName("author") val author: String
)
