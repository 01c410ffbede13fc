/*
 * Models one app record read by Gson and derives display and download values from it by falling
 * back across overlapping fields. Names, icons and the developer prefer top-level fields, while OS
 * versions and the version code prefer the apk and apkMetadata details, and blank strings are
 * skipped at each step. Permissions are merged from a plain list and from JSON arrays or delimited
 * strings into one ordered list without duplicates. Download URLs are gathered in order: direct
 * links that pass both filters, then backend download endpoints, then the aliyuncs.com APK links
 * held back earlier.
 */
package com.eltetor.zhshop.model

import com.eltetor.zhshop.api.NetworkClient
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON leave empty strings, zeros or
 * nulls.
 */
data class AppItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("slug") val slug: String = "",
    @SerializedName("short_desc") val shortDesc: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("package_url") val packageUrl: String? = null,
    @SerializedName("oss_url") val ossUrl: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("package_size") val packageSize: Long? = null,
    @SerializedName("version") val version: String? = null,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("version_code") val versionCode: Int? = null,
    @SerializedName("changelog") val changelog: String? = null,
    @SerializedName("min_os_version") val minOsVersion: String? = null,
    @SerializedName("target_os_version") val targetOsVersion: String? = null,
    @SerializedName("min_sdk_version") val minSdkVersion: Int? = null,
    @SerializedName("target_sdk_version") val targetSdkVersion: Int? = null,
    @SerializedName("requires_root") val requiresRoot: Boolean? = null,
    @SerializedName("has_ads") val hasAds: Boolean? = null,
    @SerializedName("license_type") val licenseType: String? = null,
    @SerializedName("app_source") val appSource: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("download_count") val downloadCount: Int = 0,
    @SerializedName("avg_rating") val avgRating: Float = 0f,
    @SerializedName("rating_count") val ratingCount: Int = 0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("dpi") val dpi: String? = null,
    @SerializedName("screen_sizes") val screenSizes: List<String>? = null,
    @SerializedName("supported_languages") val supportedLanguages: List<String>? = null,
    @SerializedName("permissions") val permissions: JsonElement? = null,
    @SerializedName("permission_list") val permissionList: List<String>? = null,
    @SerializedName("developer_website") val developerWebsite: String? = null,
    @SerializedName("developer_email") val developerEmail: String? = null,
    @SerializedName("developer_name") val developerName: String? = null,
    @SerializedName("category") val category: Category? = null,
    @SerializedName("developer") val developer: Developer? = null,
    @SerializedName("zone") val zone: Zone? = null,
    @SerializedName("uploader") val uploader: Uploader? = null,
    @SerializedName("screenshots") val screenshots: List<JsonElement>? = null,
    @SerializedName("versions") val versions: List<AppVersion>? = null,
    @SerializedName("screenshot_urls") val screenshotUrls: List<String>? = null,
    @SerializedName("apk") val apk: ApkDetails? = null,
    @SerializedName("apk_metadata") val apkMetadata: ApkDetails? = null
) {
    // Blank counts as missing, so an empty packageName falls through to apk and then apkMetadata.
    // The result is null when all three are blank or absent.
    val effectivePackageName: String?
        get() = packageName?.takeIf { it.isNotBlank() }
            ?: apk?.packageName?.takeIf { it.isNotBlank() }
            ?: apkMetadata?.packageName?.takeIf { it.isNotBlank() }

    // Here the plain version string is the last source. "1.0" is returned when every source is
    // blank, so the result is never null.
    val effectiveVersionName: String
        get() = versionName?.takeIf { it.isNotBlank() }
            ?: apk?.versionName?.takeIf { it != null && it.isNotBlank() }
            ?: apkMetadata?.versionName?.takeIf { it != null && it.isNotBlank() }
            ?: version?.takeIf { it != null && it.isNotBlank() }
            ?: "1.0"

    // Only null is skipped here, not zero. An apk versionCode of 0 still wins over apkMetadata and
    // the top-level versionCode.
    val effectiveVersionCode: Int?
        get() = apk?.versionCode ?: apkMetadata?.versionCode ?: versionCode

    // Both top-level icon fields are tried before the apk details. The result is null when none of
    // them is non-blank.
    val effectiveIconUrl: String?
        get() = iconUrl?.takeIf { it.isNotBlank() }
            ?: icon?.takeIf { it.isNotBlank() }
            ?: apk?.iconUrl?.takeIf { it != null && it.isNotBlank() }
            ?: apkMetadata?.iconUrl?.takeIf { it != null && it.isNotBlank() }

    // The parsed apk values come before the top-level minOsVersion, the reverse of the name and
    // icon order.
    val effectiveMinOs: String?
        get() = apk?.minAndroidVersion?.takeIf { it != null && it.isNotBlank() }
            ?: apkMetadata?.minAndroidVersion?.takeIf { it != null && it.isNotBlank() }
            ?: minOsVersion?.takeIf { it != null && it.isNotBlank() }

    // Uses the same apk-first order as effectiveMinOs.
    val effectiveTargetOs: String?
        get() = apk?.targetAndroidVersion?.takeIf { it != null && it.isNotBlank() }
            ?: apkMetadata?.targetAndroidVersion?.takeIf { it != null && it.isNotBlank() }
            ?: targetOsVersion?.takeIf { it != null && it.isNotBlank() }

    // Tries the explicit name, then the developer account, then the uploader. It ends with a fixed
    // label, so the result is never null.
    val effectiveDeveloperName: String
        get() = developerName?.takeIf { it != null && it.isNotBlank() }
            ?: developer?.username?.takeIf { it != null && it.isNotBlank() }
            ?: uploader?.username?.takeIf { it != null && it.isNotBlank() }
            ?: "官方/未知开发者"

    val effectivePermissions: List<String>
        get() {
            // The LinkedHashSet drops duplicates but keeps first-seen order, so a permission
            // listed in both permissionList and apk.permissions appears once, at its
            // permissionList position.
            val result = LinkedHashSet<String>()
            // Entries from permissionList are kept as they are, with only blank ones dropped.
            // extractFromJson trims its entries.
            permissionList?.let { list ->
                result.addAll(list.filter { it.isNotBlank() })
            }
            extractFromJson(result, apk?.permissions)
            extractFromJson(result, apkMetadata?.permissions)
            extractFromJson(result, permissions)
            return result.toList()
        }

    // Accepts either a JSON array or a single primitive. Objects and other shapes add nothing.
    private fun extractFromJson(target: LinkedHashSet<String>, json: JsonElement?) {
        if (json == null || json.isJsonNull) return
        if (json.isJsonArray) {
            json.asJsonArray.forEach { element ->
                runCatching {
                    val text = element.asString?.trim().orEmpty()
                    if (text.isNotBlank()) target.add(text)
                }
            }
        } else if (json.isJsonPrimitive) {
            // The string is split on newline, comma or semicolon. For example, "A, B;\nC" gives
            // "A", " B", "", "C", which become A, B and C after trimming and dropping blanks.
            runCatching {
                val text = json.asString.orEmpty()
                if (text.isNotBlank()) {
                    text.split("\n", ",", ";").forEach {
                        val item = it.trim()
                        if (item.isNotBlank()) target.add(item)
                    }
                }
            }
        }
    }

    // Builds an ordered fallback list of download links, with the preferred link first.
    val effectiveDownloadUrls: List<String>
        get() {
            val result = LinkedHashSet<String>()
            // The first pass adds top-level links that are usable and not aliyuncs.com APK links.
            // Each link is trimmed before adding, so the later passes find it already present.
            ossUrl?.takeIf { !isUnusableUrl(it) && !isAliyunApkForbidden(it) }?.let { result.add(it.trim()) }
            packageUrl?.takeIf { !isUnusableUrl(it) && !isAliyunApkForbidden(it) }?.let { result.add(it.trim()) }
            downloadUrl?.takeIf { !isUnusableUrl(it) && !isAliyunApkForbidden(it) }?.let { result.add(it.trim()) }

            // Versions are ordered newest first by createdAt, else updatedAt, compared as text. A
            // version with neither field counts as "" and goes last. Equal text is ordered by the
            // higher versionCode first.
            val sortedVersions = (versions ?: emptyList())
                .sortedWith(
                    compareByDescending<AppVersion> { it.createdAt ?: it.updatedAt ?: "" }
                        .thenByDescending { it.versionCode ?: 0 }
                )

            sortedVersions.forEach { version ->
                version.ossUrl?.takeIf { !isUnusableUrl(it) && !isAliyunApkForbidden(it) }?.let { result.add(it.trim()) }
                version.packageUrl?.takeIf { !isUnusableUrl(it) && !isAliyunApkForbidden(it) }?.let { result.add(it.trim()) }
                version.downloadUrl?.takeIf { !isUnusableUrl(it) && !isAliyunApkForbidden(it) }?.let { result.add(it.trim()) }
            }

            // 通过后端接口下载
            if (id.isNotBlank()) {
                // Backend endpoints follow every direct link that passed both filters. There is
                // one app-level URL, then one per version with an id, in the sorted order.
                result.add("${NetworkClient.BASE_URL}/android/apps/$id/download")
                sortedVersions.forEach { version ->
                    if (!version.id.isNullOrBlank()) {
                        result.add("${NetworkClient.BASE_URL}/android/apps/$id/versions/${version.id}/download")
                    }
                }
            }

            // 兜底：此前跳过的阿里云 APK 直链也放入列表末尾
            ossUrl?.takeIf { !isUnusableUrl(it) }?.let { result.add(it.trim()) }
            // This pass checks only usability. Links already in the set are ignored, so only the
            // held-back aliyuncs.com APK links are added here, after the backend endpoints.
            packageUrl?.takeIf { !isUnusableUrl(it) }?.let { result.add(it.trim()) }
            downloadUrl?.takeIf { !isUnusableUrl(it) }?.let { result.add(it.trim()) }
            sortedVersions.forEach { version ->
                version.ossUrl?.takeIf { !isUnusableUrl(it) }?.let { result.add(it.trim()) }
                version.packageUrl?.takeIf { !isUnusableUrl(it) }?.let { result.add(it.trim()) }
                version.downloadUrl?.takeIf { !isUnusableUrl(it) }?.let { result.add(it.trim()) }
            }

            // The list is empty only when id is blank and no link passes isUnusableUrl.
            return result.toList()
        }

    private fun isUnusableUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return true
        val value = url.trim().lowercase()
        if (!value.startsWith("http://") && !value.startsWith("https://")) return true
        return listOf("11.4.13.", "127.0.0.1", "localhost", "10.0.", "192.168.").any { value.contains(it) }
    }

    // Flags aliyuncs.com links that end in .apk or have .apk just before a query, as in
    // ".../a.apk?sig=1". A ".bin" anywhere in the URL clears the flag. Null returns false, which
    // leaves the decision to isUnusableUrl.
    private fun isAliyunApkForbidden(url: String?): Boolean {
        if (url == null) return false
        val value = url.trim().lowercase()
        return value.contains("aliyuncs.com") && (value.contains(".apk?") || value.endsWith(".apk")) && !value.contains(".bin")
    }
}
