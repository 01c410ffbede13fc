package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 应用分类
 */
data class Category(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = ""
)
