package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 应用的上传者
 */
data class Uploader(
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null
)
