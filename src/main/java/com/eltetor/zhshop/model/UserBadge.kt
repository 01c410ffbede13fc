package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 用户徽章
 */
data class UserBadge(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("description") val description: String? = null
)
