package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 论坛版块
 */
data class ForumCategory(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("description") val description: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null
)
