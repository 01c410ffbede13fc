package com.eltetor.zhshop.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * 后端解析出的 APK 元数据（应用与版本的 apk / apk_metadata 字段）
 */
data class ApkDetails(
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("version_code") val versionCode: Int? = null,
    @SerializedName("icon_url") val iconUrl: String? = null,
    @SerializedName("min_android_version") val minAndroidVersion: String? = null,
    @SerializedName("target_android_version") val targetAndroidVersion: String? = null,
    @SerializedName("permissions") val permissions: JsonElement? = null,
    @SerializedName("file_size_readable") val fileSizeReadable: String? = null,
    @SerializedName("allows_backup") val allowsBackup: Boolean? = null,
    @SerializedName("debuggable") val debuggable: Boolean? = null
)
