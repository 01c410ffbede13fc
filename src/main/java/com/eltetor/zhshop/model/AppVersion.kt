/*
 * Describes one app version parsed by Gson from snake_case JSON, with every field nullable, and
 * builds an ordered list of download candidates from its three link fields and the backend
 * endpoints. getEffectiveDownloadUrls runs each link through isUnusableUrl and
 * isAliyunApkForbidden.
 */
package com.eltetor.zhshop.model

import com.eltetor.zhshop.api.NetworkClient
import com.google.gson.annotations.SerializedName

data class AppVersion(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("version")
    val version: String? = null,
    @SerializedName("version_code")
    val versionCode: Int? = null,
    @SerializedName("changelog")
    val changelog: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null,
    @SerializedName("package_url")
    val packageUrl: String? = null,
    @SerializedName("oss_url")
    val ossUrl: String? = null,
    @SerializedName("download_url")
    val downloadUrl: String? = null,
    @SerializedName("package_size")
    val packageSize: Long? = null,
    @SerializedName("file_size_readable")
    val fileSizeReadable: String? = null,
    @SerializedName("apk")
    val apk: ApkDetails? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("label")
    val label: String? = null
) {
    /**
     * 获取可用的下载URL列表（按优先级排序）
     * 顺序为 oss_url -> package_url -> download_url，其中阿里云 .apk 直链先被过滤，
     * 排在后端下载接口之后作为降级。
     */
    fun getEffectiveDownloadUrls(appId: String? = null): List<String> {
        // Insertion order keeps the priority order. A link that passes both rounds stays only at
        // its first, higher position.
        val urls = linkedSetOf<String>()

        ossUrl?.takeIf { !isUnusableUrl(it) && !isAliyunApkForbidden(it) }?.let { urls.add(it.trim()) }
        packageUrl?.takeIf { !isUnusableUrl(it) && !isAliyunApkForbidden(it) }?.let { urls.add(it.trim()) }
        downloadUrl?.takeIf { !isUnusableUrl(it) && !isAliyunApkForbidden(it) }?.let { urls.add(it.trim()) }

        // 优先使用版本专属下载接口，再降级到 APP 接口。
        if (!appId.isNullOrBlank() && !id.isNullOrBlank()) {
            // Needs both appId and this version's id, so it comes before the app-wide endpoint.
            urls.add("${NetworkClient.BASE_URL}/android/apps/$appId/versions/$id/download")
        }
        if (!appId.isNullOrBlank()) {
            urls.add("${NetworkClient.BASE_URL}/android/apps/$appId/download")
        }

        // 最后加入不过滤阿里云 .apk 的直链作为降级。
        ossUrl?.takeIf { !isUnusableUrl(it) }?.let { urls.add(it.trim()) }
        packageUrl?.takeIf { !isUnusableUrl(it) }?.let { urls.add(it.trim()) }
        downloadUrl?.takeIf { !isUnusableUrl(it) }?.let { urls.add(it.trim()) }

        return urls.toList()
    }

    private fun isUnusableUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return true
        val lower = url.trim().lowercase()
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return true
        // Plain substring matches anywhere in the URL, including its path, not only the host.
        return lower.contains("11.4.13.") ||
                lower.contains("127.0.0.1") ||
                lower.contains("localhost") ||
                lower.contains("10.0.") ||
                lower.contains("192.168.")
    }

    private fun isAliyunApkForbidden(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val lower = url.trim().lowercase()
        // A .bin anywhere in the URL exempts it, even when it also ends in .apk.
        return lower.contains("aliyuncs.com") && (lower.contains(".apk?") || lower.endsWith(".apk")) && !lower.contains(".bin")
    }
}
