package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 楼中楼回复请求
 *
 * 发楼中楼：传 parent_reply_id = 目标回复 ID
 * 回复主帖：不传 parent_reply_id
 */
data class PostReplyRequest(
    @SerializedName("content") val content: String,
    @SerializedName("parent_reply_id") val parentReplyId: String? = null
)
