/*
 * Reply data mapped from snake_case JSON keys; strings default to empty, while parentReplyId,
 * createdAt and the ReplyProfile stay null when the JSON omits them.
 */
package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

data class ReviewReply(
    @SerializedName("id") val id: String = "",
    @SerializedName("review_id") val reviewId: String = "",
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("content") val content: String = "",
    @SerializedName("parent_reply_id") val parentReplyId: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("profile") val profile: ReplyProfile? = null
)
