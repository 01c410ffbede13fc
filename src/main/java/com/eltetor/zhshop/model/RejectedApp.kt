package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 审核未通过的应用
 */
data class RejectedApp(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("version") val version: String? = null,
    @SerializedName("developer_name") val developerName: String? = null,
    @SerializedName("category") val category: Category? = null,
    @SerializedName("short_desc") val shortDesc: String? = null,
    @SerializedName("reject_reason") val rejectReason: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null
)
