package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 应用清单（列表条目与详情同形，详情带 items）
 */
data class AppListDetail(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("items") val items: List<AppListItem> = emptyList()
)

/** 清单或收藏夹中的一项，app 可能缺失 */
data class AppListItem(
    @SerializedName("app") val app: AppDetail? = null
)
