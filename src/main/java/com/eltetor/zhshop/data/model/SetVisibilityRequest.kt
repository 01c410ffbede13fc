package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 设置可见性请求
 */
data class SetVisibilityRequest(
    @SerializedName("is_public")
    val isPublic: Boolean
)
