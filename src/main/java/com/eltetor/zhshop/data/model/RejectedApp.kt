package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 被拒应用陈列馆条目
 */
data class RejectedApp(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("version") val version: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null,
    @SerializedName("short_desc") val shortDesc: String? = null,
    @SerializedName("developer_name") val developerName: String? = null,
    @SerializedName("developer") val developer: DeveloperInfo? = null,
    @SerializedName("zone") val zone: Zone? = null,
    @SerializedName("category") val category: Category? = null,
    @SerializedName("reject_reason") val rejectReason: String? = null,
    @SerializedName("reviewed_at") val reviewedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
