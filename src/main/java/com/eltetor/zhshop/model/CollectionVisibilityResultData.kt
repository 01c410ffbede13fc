package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 设置合集公开/私密的结果
 */
data class CollectionVisibilityResultData(
    @SerializedName("id") val id: String = "",
    @SerializedName("is_public") val isPublic: Boolean = false
)
