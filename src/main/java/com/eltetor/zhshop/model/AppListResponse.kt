package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 应用列表分页数据
 */
data class AppListResponse(
    @SerializedName("list") val list: List<AppItem> = emptyList()
)
