package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 审核未通过的应用列表
 */
data class RejectedAppListResponse(
    @SerializedName("list") val list: List<RejectedApp> = emptyList()
)
