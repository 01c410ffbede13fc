package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 应用合集中的一项
 */
data class CollectionAppItem(
    @SerializedName("app") val app: AppItem? = null
)
