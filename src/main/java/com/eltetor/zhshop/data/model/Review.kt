package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

// ==================== 评论 / 评分 ====================

data class Review(
    @SerializedName("id") val id: String = "",
    @SerializedName("app_id") val appId: String = "",
    @SerializedName("rating") val rating: Int = 0,
    @SerializedName("comment") val comment: String = "",
    @SerializedName("created_at") val createdAt: String? = null
)
