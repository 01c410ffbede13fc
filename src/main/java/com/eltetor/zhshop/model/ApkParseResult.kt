package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * APK 解析结果
 */
data class ApkParseResult(
    // 状态信息
    val success: Boolean? = null,
    @SerializedName("parse_success") val parseSuccess: Boolean? = null,
    @SerializedName("upload_success") val uploadSuccess: Boolean? = null,
    @SerializedName("parse_error") val parseError: String? = null,
    @SerializedName("upload_error") val uploadError: String? = null,
    @SerializedName("screenshot_errors") val screenshotErrors: List<String>? = null,

    // 文件信息
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("file_size") val fileSize: Long? = null,
    @SerializedName("file_size_readable") val fileSizeReadable: String? = null,

    // 应用基本信息
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("version_code") val versionCode: Long? = null,
    @SerializedName("app_label") val appLabel: String? = null,

    // SDK 版本
    @SerializedName("min_sdk_version") val minSdkVersion: Int? = null,
    @SerializedName("target_sdk_version") val targetSdkVersion: Int? = null,
    @SerializedName("compile_sdk_version") val compileSdkVersion: Int? = null,
    @SerializedName("min_android_version") val minAndroidVersion: String? = null,
    @SerializedName("target_android_version") val targetAndroidVersion: String? = null,

    // 应用特性
    val debuggable: Boolean? = null,
    @SerializedName("allows_backup") val allowsBackup: Boolean? = null,

    // 权限列表
    val permissions: List<String>? = null,
    @SerializedName("permissions_count") val permissionsCount: Int? = null,

    // 组件列表
    val activities: List<String>? = null,
    @SerializedName("activities_count") val activitiesCount: Int? = null,
    val services: List<String>? = null,
    @SerializedName("services_count") val servicesCount: Int? = null,
    val receivers: List<String>? = null,
    @SerializedName("receivers_count") val receiversCount: Int? = null,
    val providers: List<String>? = null,
    @SerializedName("providers_count") val providersCount: Int? = null,

    // 硬件特性
    @SerializedName("uses_features") val usesFeatures: List<String>? = null,

    // 文件访问 URL
    @SerializedName("apk_url") val apkUrl: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null,
    @SerializedName("screenshot_urls") val screenshotUrls: List<String>? = null,
    @SerializedName("screenshot_count") val screenshotCount: Int? = null
)
