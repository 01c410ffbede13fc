package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 应用分类；"全部" 这一项由客户端补在最前
 */
data class Category(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("sort_order") val sortOrder: Int = 0
)

/** 应用详情里的分类与分类列表同形 */
typealias CategoryInfo = Category
