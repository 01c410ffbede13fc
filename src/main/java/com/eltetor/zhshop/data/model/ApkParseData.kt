/*
 * Holds the result of parsing and uploading an APK, as Gson reads it from JSON whose snake_case
 * keys are mapped by the SerializedName annotations. It covers separate success flags and error
 * texts for parsing, uploading and screenshots, plus manifest data such as package, version, SDK
 * levels, permissions and components, and the resulting file URLs. Every constructor parameter has
 * a default, so on the JVM the class also gets a no-arg constructor, and keys missing from the
 * JSON keep their defaults. The count fields are taken as sent and are not computed from the sizes
 * of their lists.
 */
package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * APK元数据模型
 */
data class ApkParseData(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("parse_success") val parseSuccess: Boolean = false,
    @SerializedName("upload_success") val uploadSuccess: Boolean = false,
    @SerializedName("parse_error") val parseError: String? = null,
    @SerializedName("upload_error") val uploadError: String? = null,
    @SerializedName("screenshot_errors") val screenshotErrors: List<String> = emptyList(),

    // 文件信息
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("file_size") val fileSize: Long = 0,
    @SerializedName("file_size_readable") val fileSizeReadable: String? = null,

    // 基本信息
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("version_code") val versionCode: Int? = null,
    @SerializedName("app_label") val appLabel: String? = null,

    // SDK信息
    @SerializedName("min_sdk_version") val minSdkVersion: Int? = null,
    @SerializedName("target_sdk_version") val targetSdkVersion: Int? = null,
    @SerializedName("compile_sdk_version") val compileSdkVersion: Int? = null,
    @SerializedName("min_android_version") val minAndroidVersion: String? = null,
    @SerializedName("target_android_version") val targetAndroidVersion: String? = null,

    // 应用信息
    @SerializedName("debuggable") val debuggable: Boolean = false,
    @SerializedName("allows_backup") val allowsBackup: Boolean = false,

    // 权限信息
    @SerializedName("permissions") val permissions: List<String> = emptyList(),
    @SerializedName("permissions_count") val permissionsCount: Int = 0,

    // 组件信息
    @SerializedName("activities") val activities: List<String> = emptyList(),
    @SerializedName("activities_count") val activitiesCount: Int = 0,
    @SerializedName("services") val services: List<String> = emptyList(),
    @SerializedName("services_count") val servicesCount: Int = 0,
    @SerializedName("receivers") val receivers: List<String> = emptyList(),
    @SerializedName("receivers_count") val receiversCount: Int = 0,
    @SerializedName("providers") val providers: List<String> = emptyList(),
    @SerializedName("providers_count") val providersCount: Int = 0,

    // 特性信息
    @SerializedName("uses_features") val usesFeatures: List<String> = emptyList(),

    // 文件URL
    @SerializedName("apk_url") val apkUrl: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null,
    @SerializedName("screenshot_urls") val screenshotUrls: List<String> = emptyList(),
    @SerializedName("screenshot_count") val screenshotCount: Int = 0
) {
    /**
     * 获取权限字符串（用换行符分隔）
     */
    fun getPermissionsText(): String {
        // Puts one permission per line, with no trailing newline. For example, ["a.B", "c.D"]
        // becomes "a.B\nc.D", and an empty list gives an empty string.
        return permissions.joinToString("\n")
    }
}
