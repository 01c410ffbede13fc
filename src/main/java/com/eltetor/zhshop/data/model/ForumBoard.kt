package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 论坛板块
 */
data class ForumBoard(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("description") val description: String? = null,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("post_count") val postCount: Int = 0
)
