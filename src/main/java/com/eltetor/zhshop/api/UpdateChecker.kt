/*
 * Checks the server for a newer build of the installed app and reports the result through the
 * caller's callbacks. check first asks the push "latest" endpoint. A DNS failure or refused
 * connection stops there with onError. Any other failure falls back to a per-app lookup by the
 * primary id, then the backup id, and finally a scan of the app list for entries named "zhshop".
 * The fallback layers compare the server version with the installed versionName segment by
 * segment, while the push layer relies on the server's has_update flag. Every request is queued
 * with OkHttp enqueue, so all callbacks run on OkHttp background threads.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.Locale
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * 更新检测工具
 */
object UpdateChecker {
    private const val TAG = "UpdateChecker"
    // zhshop 主 app_id
    private const val ZHSHOP_APP_ID = "YOUR_ZHSHOP_APP_ID"
    // 备用 app_id
    private const val ZHSHOP_APP_ID_BACKUP = "YOUR_ZHSHOP_BACKUP_APP_ID"
    /**
     * Used as the app name when the server omits the name or sends a blank one.
     */
    private const val DEFAULT_APP_NAME = "zhshop"
    private val API_BASE = NetworkClient.BASE_URL
    /**
     * Base for the per-app lookup and the list fallback, and for every download link, built as
     * "$APPS_URL/{id}/download".
     */
    private val APPS_URL = "$API_BASE/android/apps"

    /**
     * 检测更新（带兜底）：
     * 1) 先用推送 latest 接口，域名/网络不可达时直接返回 onError
     * 2) 若推送接口失败，用 /android/apps/{appId} 直接查版本（主 id，再备用 id）
     * 3) 仍失败则从 /android/apps 列表查找，再失败返回 onError
     */
    fun check(
        context: Context,
        onNeedUpdate: (
            version: String,
            downloadUrl: String,
            changelog: String?,
            sizeDesc: String?,
            forceUpdate: Boolean,
            appId: String,
            appName: String,
            iconUrl: String?
        ) -> Unit,
        onUpToDate: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // The push layer's error lambda decides the rest of the chain: it either ends with onError
        // or starts the appId fallbacks.
        checkUpdatePush(
            context,
            onNeedUpdate,
            onUpToDate,
            onError = { err, isDnsOrNet ->
                // 域名不可达/网络问题时不再重试，直接返回
                if (isDnsOrNet) {
                    // An unknown host or refused connection is treated as the server being
                    // unreachable, so the fallback layers, which call the same host, are skipped.
                    Log.w(TAG, "更新检测：服务器域名不可达，跳过重试 ($err)")
                    onError(err)
                } else {
                    Log.w(TAG, "推送检测失败，回退到版本比较: $err")
                    // 第一轮：主 ZHSHOP_APP_ID
                    var triedBackup = false
                    // The primary id's error handler starts the backup lookup. The list scan runs
                    // only after the backup also fails, and the final error message is prefixed
                    // with the primary id's message msg1, not the backup's msg2.
                    checkWithAppId(context, ZHSHOP_APP_ID, onNeedUpdate, onUpToDate) { msg1 ->
                        if (!triedBackup) {
                            triedBackup = true
                            // 第二轮：ZHSHOP_APP_ID_BACKUP（备用）
                            checkWithAppId(context, ZHSHOP_APP_ID_BACKUP, onNeedUpdate, onUpToDate) { msg2 ->
                                // 两个 appId 都失败 → 从列表里查找 name="zhshop"
                                fallbackCheckFromAppList(context, onNeedUpdate, onUpToDate, onError, msg1)
                            }
                        } else {
                            fallbackCheckFromAppList(context, onNeedUpdate, onUpToDate, onError, msg1)
                        }
                    }
                }
            }
        )
    }

    // 第一层：推送 latest
    private fun checkUpdatePush(
        context: Context,
        onNeedUpdate: (
            version: String,
            downloadUrl: String,
            changelog: String?,
            sizeDesc: String?,
            forceUpdate: Boolean,
            appId: String,
            appName: String,
            iconUrl: String?
        ) -> Unit,
        onUpToDate: () -> Unit,
        onError: (errorMsg: String, isNetworkError: Boolean) -> Unit
    ) {
        val url = "$API_BASE/zhshop-updates/latest"
        val request = Request.Builder().url(url).build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Only UnknownHostException and ConnectException count as unreachable. Timeouts
                // and other IOExceptions report false, so the fallback chain still runs.
                val isDnsOrNet = e is UnknownHostException || e is ConnectException
                if (isDnsOrNet) Log.w(TAG, "推送检测网络不可达: ${e.message}")
                else Log.e(TAG, "推送检测网络失败: ${e.message}")
                onError(e.message ?: "网络错误", isDnsOrNet)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body has been read, on every branch including
                // the early returns.
                response.use { resp ->
                    val body = resp.body?.string()
                    // A non-2xx status or an empty body is reported as a non-network error, which
                    // sends control into the appId fallbacks.
                    if (!resp.isSuccessful || body.isNullOrBlank()) {
                        onError("推送检测 HTTP ${resp.code}", false)
                        return
                    }
                    try {
                        val json = JsonParser.parseString(body).asJsonObject
                        // Accepts the payload either wrapped in "data" or at the top level.
                        val data = json.getAsJsonObject("data") ?: json
                        // A missing has_update counts as "no update".
                        val hasUpdate = data.get("has_update")?.asBoolean ?: false
                        if (!hasUpdate) {
                            Log.d(TAG, "推送检测：无更新")
                            onUpToDate(); return
                        }
                        // If has_update is true but there is no "update" object, the result is
                        // reported as up to date, not as an error.
                        val update = data.getAsJsonObject("update") ?: run { onUpToDate(); return }
                        val version = update.get("app_version")?.asString ?: ""
                        // A missing or blank app_id falls back to the primary id, which then also
                        // forms the download URL.
                        val appId = update.get("app_id")?.asString?.takeIf { it.isNotBlank() } ?: ZHSHOP_APP_ID
                        val appName = update.get("app_name")?.asString?.takeIf { it.isNotBlank() } ?: DEFAULT_APP_NAME
                        val iconUrl = update.get("app_icon")?.asString?.takeIf { it.isNotBlank() }
                        val changelog = update.get("changelog")?.asString
                        val forceUpdate = update.get("force_update")?.asBoolean ?: false
                        val downloadUrl = "$APPS_URL/$appId/download"
                        Log.d(TAG, "推送检测：有更新 v=$version force=$forceUpdate id=$appId name=$appName")
                        // sizeDesc is always null on this path. This is the only layer whose
                        // forceUpdate comes from the server.
                        onNeedUpdate(version, downloadUrl, changelog, null, forceUpdate, appId, appName, iconUrl)
                    } catch (e: Exception) {
                        Log.e(TAG, "推送检测解析异常: ${e.message}")
                        onError("推送检测解析异常: ${e.message}", false)
                    }
                }
            }
        })
    }

    /**
     * 第二层兜底：直接用 appId 查版本，与本地 versionName 比较
     */
    private fun checkWithAppId(
        context: Context,
        appId: String,
        onNeedUpdate: (String, String, String?, String?, Boolean, String, String, String?) -> Unit,
        onUpToDate: () -> Unit,
        onError: (String) -> Unit
    ) {
        val url = "$APPS_URL/$appId"
        val request = Request.Builder().url(url).build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (e is UnknownHostException || e is ConnectException) Log.w(TAG, "检测更新网络不可达(appId=$appId): ${e.message}")
                else Log.e(TAG, "检测更新网络失败(appId=$appId): ${e.message}")
                onError(e.message ?: "网络错误")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val body = resp.body?.string()
                    if (!resp.isSuccessful || body.isNullOrBlank()) {
                        Log.e(TAG, "检测更新响应失败(appId=$appId) code=${resp.code}")
                        onError("服务器错误(appId=$appId): ${resp.code}")
                        return
                    }
                    try {
                        // parseUpdateInfo returns null only when the body is not a JSON object. A
                        // missing version becomes "", which isRemoteNewer never treats as newer,
                        // so that case ends in onUpToDate.
                        val info = parseUpdateInfo(body, fallbackId = appId) ?: run {
                            onError("解析失败(appId=$appId)"); return
                        }
                        val localVersion = getLocalVersionName(context)
                        val needUpdate = isRemoteNewer(info.versionName, localVersion)
                        Log.d(TAG, "本地 v=$localVersion, 服务端 v=${info.versionName}, needUpdate=$needUpdate (appId=$appId)")
                        if (needUpdate) {
                            // Uses the id from the response when one is present, otherwise the id
                            // that was queried.
                            val downloadUrl = "$APPS_URL/${info.appId}/download"
                            onNeedUpdate(
                                info.versionName,
                                downloadUrl,
                                info.changelog,
                                info.sizeDesc,
                                false,  // force 未知
                                info.appId,
                                info.appName,
                                info.iconUrl
                            )
                        } else {
                            onUpToDate()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "检测更新解析异常(appId=$appId): ${e.message}")
                        onError("解析异常: ${e.message}")
                    }
                }
            }
        })
    }

    /**
     * 第三层兜底：从 /android/apps 列表查找 name="zhshop" 中版本最新的条目，
     * 与本地 versionName 比较
     */
    private fun fallbackCheckFromAppList(
        context: Context,
        onNeedUpdate: (String, String, String?, String?, Boolean, String, String, String?) -> Unit,
        onUpToDate: () -> Unit,
        onError: (String) -> Unit,
        originalMsg: String
    ) {
        val listUrl = APPS_URL
        val req = Request.Builder().url(listUrl).build()
        NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError("$originalMsg; 列表回退网络失败: ${e.message}")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val body = resp.body?.string()
                    if (!resp.isSuccessful || body.isNullOrBlank()) {
                        onError("$originalMsg; 列表回退 HTTP ${resp.code}"); return
                    }
                    try {
                        // Returns null when data.list is absent or no entry named "zhshop" has
                        // both an id and a version.
                        val zhshopApp = findLatestZhshopFromList(body)
                            ?: run { onError("$originalMsg; 列表未找到 zhshop 条目"); return }
                        Log.d(TAG, "fallback 命中 zhshop: id=${zhshopApp.id}, version=${zhshopApp.version}")
                        val localVersion = getLocalVersionName(context)
                        val needUpdate = isRemoteNewer(zhshopApp.version, localVersion)
                        if (needUpdate) {
                            val downloadUrl = "$APPS_URL/${zhshopApp.id}/download"
                            onNeedUpdate(zhshopApp.version, downloadUrl, zhshopApp.changelog, zhshopApp.sizeDesc,
                                false, zhshopApp.id, zhshopApp.name, zhshopApp.iconUrl)
                        } else {
                            onUpToDate()
                        }
                    } catch (e: Exception) {
                        onError("$originalMsg; 列表回退解析异常: ${e.message}")
                    }
                }
            }
        })
    }

    /**
     * One usable "zhshop" row from the list response. The name is always the literal "zhshop".
     */
    private data class ZhshopListItem(
        val id: String,
        val name: String,
        val version: String,
        val changelog: String?,
        val sizeDesc: String?,
        val iconUrl: String?
    )

    /**
     * Picks the highest version among the "zhshop" rows. For example, given 1.2 and 1.10, it picks
     * 1.10 because the segments [1,10] beat [1,2].
     */
    private fun findLatestZhshopFromList(body: String): ZhshopListItem? {
        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
        val data = json.getAsJsonObject("data") ?: return null
        val list = data.getAsJsonArray("list") ?: return null
        var best: ZhshopListItem? = null
        for (el in list) {
            val obj = el.asJsonObject ?: continue
            val name = obj.get("name")?.asString
            // The name must match exactly. Other apps in the list are skipped.
            if (name != "zhshop") continue
            val id = obj.get("id")?.asString ?: continue
            val version = obj.get("version")?.asString ?: continue
            val changelog = obj.get("changelog")?.asString
            // package_size is read as bytes and turned into a readable text through formatSize.
            val size = obj.get("package_size")?.asLong?.let { formatSize(it) }
            // icon is preferred over icon_url. A blank value counts as missing.
            val icon = obj.get("icon")?.asString?.takeIf { it.isNotBlank() }
                ?: obj.get("icon_url")?.asString?.takeIf { it.isNotBlank() }
            val item = ZhshopListItem(id, "zhshop", version, changelog, size, icon)
            // Replaces best only when this row is strictly newer, so equal versions keep the
            // earliest row.
            if (best == null || isRemoteNewer(item.version, best.version)) best = item
        }
        return best
    }

    private data class UpdateInfo(
        val versionName: String,
        val changelog: String?,
        val sizeDesc: String?,
        val appId: String,
        val appName: String,
        val iconUrl: String?
    )

    /** 同时兼容两种响应：data.{...} 或顶层直接 {...} */
    private fun parseUpdateInfo(body: String, fallbackId: String): UpdateInfo? {
        val root = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
        /**
         * Uses data only when it is a JSON object. For example, "data": null or a string value
         * falls back to the root object.
         */
        val data = (root.get("data")?.takeIf { it.isJsonObject })?.asJsonObject ?: root
        /**
         * Key precedence is version, then version_name, then versionName, and "" when none is
         * present.
         */
        val versionName = data.get("version")?.asString
            ?: data.get("version_name")?.asString
            ?: data.get("versionName")?.asString
            ?: ""
        val changelog = data.get("changelog")?.asString
            ?: runCatching {
                // runCatching absorbs an empty versions array or a non-object first element,
                // leaving changelog null.
                data.getAsJsonArray("versions")?.get(0)?.asJsonObject?.get("changelog")?.asString
            }.getOrNull()
        /**
         * Size precedence is the server's readable text, then the raw package_size formatted here,
         * then apk.file_size_readable.
         */
        val sizeDesc = data.get("file_size_readable")?.asString
            ?: data.get("package_size")?.asLong?.let { formatSize(it) }
            ?: runCatching { data.getAsJsonObject("apk")?.get("file_size_readable")?.asString }.getOrNull()
        val appId = data.get("id")?.asString?.takeIf { it.isNotBlank() } ?: fallbackId
        val appName = data.get("name")?.asString?.takeIf { it.isNotBlank() } ?: DEFAULT_APP_NAME
        val iconUrl = data.get("icon")?.asString?.takeIf { it.isNotBlank() }
            ?: data.get("icon_url")?.asString?.takeIf { it.isNotBlank() }
        return UpdateInfo(versionName, changelog, sizeDesc, appId, appName, iconUrl)
    }

    /**
     * 远端版本是否比本地新。逐段比较数字部分：v1.2.1 vs 1.1.1 → true
     */
    private fun isRemoteNewer(remote: String, local: String): Boolean {
        // A blank remote version is never newer. A blank local version, for example when
        // versionName could not be read, makes any non-blank remote version newer.
        if (remote.isBlank()) return false
        if (local.isBlank()) return true
        // Example: "v1.2.1" vs "1.1.1" gives [1,2,1] vs [1,1,1]. The second segment differs, 2 >
        // 1, so the result is true.
        val r = parseVersionSegments(remote)
        val l = parseVersionSegments(local)
        // The shorter list is padded with zeros, so "1.2" vs "1.2.0" compares equal and returns
        // false.
        val n = maxOf(r.size, l.size)
        for (i in 0 until n) {
            val rv = r.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            if (rv != lv) return rv > lv
        }
        return false
    }

    /**
     * Non-digit text is ignored, so "1.2-beta3" yields [1,2,3]. A run of digits beyond the Int
     * range makes toInt throw.
     */
    private fun parseVersionSegments(version: String): List<Int> =
        Regex("\\d+").findAll(version).map { it.value.toInt() }.toList()

    /**
     * Uses 1024-based units. For example, 1536 bytes gives "1.5 KB", 1048576 gives "1.0 MB" and
     * 500 gives "500 B". The decimal separator follows the default locale.
     */
    private fun formatSize(bytes: Long): String {
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        return when {
            mb >= 1 -> String.format(Locale.getDefault(), "%.1f MB", mb)
            kb >= 1 -> String.format(Locale.getDefault(), "%.1f KB", kb)
            else -> "$bytes B"
        }
    }

    /** 获取本地 versionName */
    private fun getLocalVersionName(context: Context): String {
        // Any lookup failure or null versionName yields "", which makes isRemoteNewer report an
        // update for any non-blank remote version.
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }.getOrDefault("")
    }
}
