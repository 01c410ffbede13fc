package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 应用列表条目（首页、搜索、清单）
 */
data class App(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("short_desc") val shortDesc: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null,
    @SerializedName("category") val category: Category? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("version") val version: String = "",
    @SerializedName("package_url") val packageUrl: String? = null,
    @SerializedName("package_size") val packageSize: Long = 0,
    @SerializedName("download_count") val downloadCount: Int = 0,
    @SerializedName("avg_rating") val avgRating: Float = 0f,
    @SerializedName("rating_count") val ratingCount: Int = 0,
    @SerializedName("is_apks") val isApks: Boolean = false
)
