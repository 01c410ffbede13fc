package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 被拒应用下的留言
 */
data class RejectedComment(
    @SerializedName("id") val id: String = "",
    @SerializedName("author_name") val authorName: String = "",
    @SerializedName("content") val content: String = "",
    @SerializedName("created_at") val createdAt: String? = null
)
