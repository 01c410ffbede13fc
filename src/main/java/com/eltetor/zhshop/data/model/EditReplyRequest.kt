package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 编辑回复请求
 */
data class EditReplyRequest(
    @SerializedName("content") val content: String
)
