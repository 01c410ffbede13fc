package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 后台 app-config：维护、封禁、强制/建议升级与最新版本信息
 */
data class AppConfig(
    @SerializedName("maintenance_mode") val maintenanceMode: Boolean = false,
    @SerializedName("maintenance_message") val maintenanceMessage: String? = null,
    @SerializedName("blocked_versions") val blockedVersions: List<Int> = emptyList(),
    @SerializedName("force_update_below") val forceUpdateBelow: Int = 0,
    @SerializedName("min_version_code") val minVersionCode: Int = 0,
    @SerializedName("latest_version_code") val latestVersionCode: Int = 0,
    @SerializedName("latest_version_name") val latestVersionName: String? = null,
    @SerializedName("latest_changelog") val latestChangelog: String? = null,
    @SerializedName("latest_version_url") val latestVersionUrl: String? = null
)
