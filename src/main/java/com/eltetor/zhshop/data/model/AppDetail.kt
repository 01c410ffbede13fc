/*
 * Maps an app-detail JSON payload onto a Gson-annotated data class and adds computed getters for
 * display code. Most fields are nullable, so the Compat getters turn null into a fixed fallback;
 * only null triggers it, and an empty string passes through unchanged. Other getters turn status
 * and source codes into Chinese labels, find names in the nested zone and developer objects, and
 * turn the loosely typed permissions and screenshots fields into plain string lists. Every getter
 * is recomputed on each access and caches nothing.
 */
package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 应用详情
 */
data class AppDetail(
    @SerializedName("id") val id: String,
    @SerializedName("zone_id") val zoneId: String? = "",
    @SerializedName("category_id") val categoryId: String? = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("slug") val slug: String? = "",
    @SerializedName("version") val version: String = "",
    @SerializedName("short_desc") val shortDesc: String? = "",
    @SerializedName("description") val description: String? = "",
    @SerializedName("icon_url") val iconUrl: String? = "",
    @SerializedName("package_url") val packageUrl: String? = "",
    @SerializedName("package_size") val packageSize: Long = 0,
    @SerializedName("download_count") val downloadCount: Int = 0,
    @SerializedName("avg_rating") val avgRating: Float = 0f,
    @SerializedName("rating_count") val ratingCount: Int = 0,
    @SerializedName("status") val status: String? = "published",
    @SerializedName("dpi") val dpi: String? = "",
    @SerializedName("screen_sizes") val screenSizes: List<String> = emptyList(),
    @SerializedName("min_os_version") val minOsVersion: String? = "",
    @SerializedName("supported_languages") val supportedLanguages: List<String> = emptyList(),
    @SerializedName("changelog") val changelog: String? = "",
    @SerializedName("app_source") val appSource: Any? = "opensource",
    @SerializedName("developer_name") val developerName: String? = "",
    @SerializedName("developer_website") val developerWebsite: String? = "",
    @SerializedName("developer_email") val developerEmail: String? = "",
    @SerializedName("has_ads") val hasAds: Boolean = false,
    @SerializedName("requires_root") val requiresRoot: Boolean = false,
    @SerializedName("permissions") val permissions: Any? = "",
    @SerializedName("license_type") val licenseType: String? = "freeware",
    @SerializedName("zone") val zone: Zone? = null,
    @SerializedName("category") val category: CategoryInfo? = null,
    @SerializedName("developer") val developer: DeveloperInfo? = null,
    @SerializedName("screenshots") val screenshots: List<Any> = emptyList(),
    @SerializedName("versions") val versions: List<AppVersion> = emptyList(),
    @SerializedName("created_at") val createdAt: String? = "",
    @SerializedName("updated_at") val updatedAt: String? = "",

    @SerializedName("min_sdk") val minSdk: Int? = null,
    @SerializedName("target_sdk") val targetSdk: Int? = null,
    @SerializedName("supported_abis") val supportedAbis: List<String>? = null,
    @SerializedName("supported_densities") val supportedDensities: List<Int>? = null,
    @SerializedName("version_blocked") val versionBlocked: Boolean = false,
    @SerializedName("package_name") val packageName: String? = null
) {
    // 兼容 minOsVersion 可能为空的情况
    val minOsVersionCompat: String
        get() = minOsVersion ?: "Android 4.4+"

        // 兼容属性（保证所有字段安全访问）
    val iconUrlCompat: String get() = iconUrl ?: ""
    // Null description becomes an empty string, so callers can render it without a null check; a
    // blank value from the server stays blank.
    val descriptionCompat: String get() = description ?: ""
    // Same rule for the short description: null becomes an empty string and any other value is
    // returned as is.
    val shortDescCompat: String get() = shortDesc ?: ""

    // A null download URL becomes an empty string rather than null, so callers that test for a
    // usable link must check isEmpty(), not null.
    val packageUrlCompat: String get() = packageUrl ?: ""
    // Chains two sources: packageName first, then slug, then an empty string; for example
    // packageName null and slug "demo" yields "demo", but an empty packageName is not null and
    // wins over any slug.
    val packageNameCompat: String get() = packageName ?: slug ?: ""

    // Unlike the other Compat getters this adds no fallback and stays nullable, so callers still
    // need to handle a missing changelog.
    val changelogCompat: String? get() = changelog
    // Fallback is the display text "未知" rather than an empty string, so the result is never empty
    // when the field is null.
    val developerNameCompat: String get() = developerName ?: "未知"
    // Null falls back to "freeware", the same value as the constructor default, so a missing or
    // null license reads the same.
    val licenseTypeCompat: String get() = licenseType ?: "freeware"
    // Timestamps are returned as raw server strings with no parsing or formatting; null becomes
    // the display text "未知".
    val updatedAtCompat: String get() = updatedAt ?: "未知"
    // Same rule as updatedAtCompat, applied to the creation time.
    val createdAtCompat: String get() = createdAt ?: "未知"

    // 专区名称
    val zoneName: String get() = zone?.name ?: "未知专区"

    // 开发者用户名
    val developerUsername: String get() = developer?.username ?: ""

    // 状态本地化（审核中/已发布/草稿/已驳回）
    val statusDisplay: String
        get() = when (status) {
            "published" -> "已发布"
            "pending" -> "审核中"
            "draft" -> "草稿"
            "rejected" -> "已驳回"
            else -> status ?: "未知"
        }

    // 来源本地化（开源/第三方/官方）
    val sourceDisplay: String
        get() = when (appSource as? String) {
            "opensource" -> "开源"
            "official" -> "官方"
            "third_party" -> "第三方"
            else -> "未知来源"
        }

    // 统一返回 List<String>，并过滤掉空白
    val permissionsList: List<String>
        get() = when (val raw = permissions) {
            is String -> raw.split("\n", ";")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            is List<*> -> raw.filterIsInstance<String>()
            else -> emptyList()
        }

    // 统一截图 URL 列表（失败跳过）
    val screenshotUrls: List<String>
        get() = screenshots.mapNotNull { item ->
            when (item) {
                is String -> item
                is Map<*, *> -> item["url"] as? String ?: item["image_url"] as? String
                else -> null
            }
        }
}
