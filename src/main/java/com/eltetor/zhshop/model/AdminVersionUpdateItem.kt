package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 管理员待审核的版本更新（/admin/version-updates）
 */
data class AdminVersionUpdateItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("app_id") val appId: String? = null,
    @SerializedName("app") val app: AppItem? = null,
    @SerializedName("version") val version: String? = null,
    @SerializedName("version_number") val versionNumber: String? = null,
    @SerializedName("changelog") val changelog: String? = null,
    @SerializedName("status") val status: String = "",
    @SerializedName("reject_reason") val rejectReason: String? = null,
    @SerializedName("file_size_readable") val fileSizeReadable: String? = null,
    @SerializedName("package_size") val packageSize: Long? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
