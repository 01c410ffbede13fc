package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * APK 解析信息
 *
 * 用于存储 APK 文件解析后的详细元数据，包括包名、版本、权限等。
 * 该数据类与 Gson 序列化兼容。
 */
data class ApkParseInfo(
    @SerializedName("apk_parse_success")
    val apkParseSuccess: Boolean = false,

    @SerializedName("apk_parse_error")
    val apkParseError: String? = null,

    @SerializedName("package_name")
    val packageName: String? = null,

    @SerializedName("version_name")
    val versionName: String? = null,

    @SerializedName("version_code")
    val versionCode: Int? = null,

    @SerializedName("app_label")
    val appLabel: String? = null,

    @SerializedName("min_android_version")
    val minAndroidVersion: String? = null,

    @SerializedName("target_android_version")
    val targetAndroidVersion: String? = null,

    @SerializedName("debuggable")
    val debuggable: Boolean = false,

    @SerializedName("allows_backup")
    val allowsBackup: Boolean = false,

    @SerializedName("permissions")
    val permissions: List<String> = emptyList(),

    @SerializedName("permissions_count")
    val permissionsCount: Int = 0,

    @SerializedName("activities_count")
    val activitiesCount: Int = 0,

    @SerializedName("services_count")
    val servicesCount: Int = 0,

    @SerializedName("receivers_count")
    val receiversCount: Int = 0,

    @SerializedName("providers_count")
    val providersCount: Int = 0,

    @SerializedName("uses_features")
    val usesFeatures: List<String> = emptyList(),

    @SerializedName("file_size_readable")
    val fileSizeReadable: String? = null,

    @SerializedName("icon_extracted")
    val iconExtracted: Boolean = false,

    @SerializedName("icon_extract_error")
    val iconExtractError: String? = null
)
