/*
 * Carries one review reply parsed from JSON; id and content default to empty strings, and the
 * timestamps and review id default to null.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class ReviewReplyResultData(@SerializedName("id") val id: String = "", @SerializedName("review_id") val reviewId: String? = null, @SerializedName("content") val content: String = "", @SerializedName("created_at") val createdAt: String? = null, @SerializedName("updated_at") val updatedAt: String? = null)
