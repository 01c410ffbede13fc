package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 应用合集列表
 */
data class SocialCollectionListResponse(
    @SerializedName("list") val list: List<SocialCollectionDetail> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
