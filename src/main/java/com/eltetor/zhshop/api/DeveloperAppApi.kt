/*
 * Wraps the developer and admin app-management HTTP calls, each building a URL from
 * NetworkClient.BASE_URL and attaching a Bearer token when AuthManager has one. Every public
 * method sends one request with OkHttp's enqueue and reports the outcome through a Result
 * callback, which runs on OkHttp's background thread rather than the caller's. Failed HTTP
 * statuses become IOExceptions whose text comes from extractErrorMessage, and successful bodies
 * are read through the shared JSON helpers at the end of the object. getMyApps also reads and
 * rewrites UploadedAppCache, so it can answer with cached apps when the network or parsing fails.
 */
package com.eltetor.zhshop.api

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.AdminVersionReviewRequest
import com.eltetor.zhshop.model.AdminVersionUpdateItem
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.model.EditAppRequest
import com.eltetor.zhshop.model.EditAppResponse
import com.eltetor.zhshop.model.SimpleMessageResponse
import com.eltetor.zhshop.model.SubmitVersionUpdateRequest
import com.eltetor.zhshop.model.SubmitVersionUpdateResponse

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 开发者应用 API 工具类
 * 支持：获取我上传的应用、提交版本更新、管理员审核列表、管理员审核操作
 */
object DeveloperAppApi {

    /**
     * One Gson instance is shared by all methods, both for serializing request models and for
     * turning JSON arrays into lists in the parse helpers.
     */
    private val gson = Gson()
    /**
     * Media type for every request body here, including the empty bodies of the unpublish and
     * republish POSTs.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * 编辑应用信息
     * PUT /apps/<app_id>
     */
    fun editAppInfo(
        context: Context,
        zoneSlug: String = "android",
        appId: String,
        request: EditAppRequest,
        callback: (Result<EditAppResponse>) -> Unit
    ) {
        // A fresh AuthManager is built per call; when the token is null or blank, the request goes
        // out with no Authorization header at all.
        val token = AuthManager(context).getAccessToken()
        val baseUrl = NetworkClient.BASE_URL
        // With zoneSlug "android" and appId "42", the path ends in "/android/apps/42".
        val url = "$baseUrl/$zoneSlug/apps/$appId"

        val body = gson.toJson(request).toRequestBody(JSON_MEDIA_TYPE)

        val reqBuilder = Request.Builder().url(url).put(body)
        if (!token.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer $token")

        NetworkClient.getClient(context).newCall(reqBuilder.build())
            .enqueue(object : Callback {
                // Fires only for transport-level failures such as no connection or a timeout; HTTP
                // error statuses arrive in onResponse instead.
                override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response whether the callback succeeds, fails or throws,
                    // which releases the connection back to the client.
                    response.use {
                        // The body can be read only once, so it is kept as a string and reused for
                        // both the error path and the success path; a missing body becomes "".
                        val bodyStr = it.body?.string() ?: ""
                        if (!it.isSuccessful) {
                            // The server's "error" or "message" text is preferred; the
                            // status-based text is used only when the body is not a JSON object
                            // with either field.
                            val msg = extractErrorMessage(bodyStr, "HTTP ${it.code} 编辑应用失败")
                            return callback(Result.failure(IOException(msg)))
                        }
                        try {
                            val root = JsonParser.parseString(bodyStr).asJsonObject
                            // Accepts both an envelope of the form {"data": {...}} and a bare
                            // object, so the same fields are read in either shape.
                            val dataObj = if (root.has("data") && root.get("data").isJsonObject){
                                root.getAsJsonObject("data")
                            } else root

                            // Missing "id" or "name" keys give empty strings rather than failing;
                            // a body that is not a JSON object throws and is reported as a failure
                            // below.
                            val appId = dataObj.get("id")?.asString ?: ""
                            val appName = dataObj.get("name")?.asString ?: ""
                            // The message inside "data" wins over a top-level one, and the fixed
                            // text is only the last resort.
                            val message = dataObj.get("message")?.asString
                                ?: root.get("message")?.asString ?: "应用信息已更新"
                            callback(Result.success(EditAppResponse(appId, appName, message)))
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    }
                }
            })
    }
    /**
     * 下架应用（Offline）
     * POST /apps/<app_id>/unpublish
     */
    fun unpublishApp(
        context: Context,
        zoneSlug: String = "android",
        appId: String,
        callback: (Result<SimpleMessageResponse>) -> Unit
    ) {
        val token = AuthManager(context).getAccessToken()
        val baseUrl = NetworkClient.BASE_URL
        val url = "$baseUrl/$zoneSlug/apps/$appId/unpublish"

        // OkHttp's post needs a body, so an empty JSON-typed body is sent; the action is carried
        // entirely by the path.
        val body = "".toRequestBody(JSON_MEDIA_TYPE)
        val reqBuilder = Request.Builder().url(url).post(body)
        if (!token.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer $token")

        NetworkClient.getClient(context).newCall(reqBuilder.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val bodyStr = it.body?.string() ?: ""
                        if (!it.isSuccessful) {
                            val msg = extractErrorMessage(bodyStr, "下架失败 HTTP ${it.code}")
                            return callback(Result.failure(IOException(msg)))
                        }
                        // A success status always yields success here, even if the body cannot be
                        // parsed, because extractMessageField falls back to the given text.
                        val msg = extractMessageField(bodyStr, "应用已下架")
                        callback(Result.success(SimpleMessageResponse(msg)))
                    }
                }
            })
    }

    /**
     * 上架应用（Republish / Submit for Review）
     * POST /apps/<app_id>/republish
     */
    fun republishApp(
        context: Context,
        zoneSlug: String = "android",
        appId: String,
        callback: (Result<SimpleMessageResponse>) -> Unit
    ) {
        val token = AuthManager(context).getAccessToken()
        val baseUrl = NetworkClient.BASE_URL
        val url = "$baseUrl/$zoneSlug/apps/$appId/republish"

        val body = "".toRequestBody(JSON_MEDIA_TYPE)
        val reqBuilder = Request.Builder().url(url).post(body)
        if (!token.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer $token")

        NetworkClient.getClient(context).newCall(reqBuilder.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val bodyStr = it.body?.string() ?: ""
                        if (!it.isSuccessful) {
                            val msg = extractErrorMessage(bodyStr, "重新上架失败 HTTP ${it.code}")
                            return callback(Result.failure(IOException(msg)))
                        }
                        val msg = extractMessageField(bodyStr, "已重新提交上架审核")
                        callback(Result.success(SimpleMessageResponse(msg)))
                    }
                }
            })
    }
    /**
     * Posts a new version's details to the app's "/update" path; on success it returns the server
     * message and, if present, the new version's id.
     */
    fun submitVersionUpdate(
        context: Context,
        zoneSlug: String = "android",
        appId: String,
        request: SubmitVersionUpdateRequest,
        callback: (Result<SubmitVersionUpdateResponse>) -> Unit
    ) {
        val token = AuthManager(context).getAccessToken()
        val baseUrl = NetworkClient.BASE_URL
        val url = "$baseUrl/$zoneSlug/apps/$appId/update"

        val body = gson.toJson(request).toRequestBody(JSON_MEDIA_TYPE)

        val reqBuilder = Request.Builder().url(url).post(body)
        if (!token.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer $token")

        NetworkClient.getClient(context).newCall(reqBuilder.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val bodyStr = it.body?.string() ?: ""
                        if (!it.isSuccessful) {
                            val msg = extractErrorMessage(bodyStr, "版本更新提交失败 HTTP ${it.code}")
                            return callback(Result.failure(IOException(msg)))
                        }
                        try {
                            val root = JsonParser.parseString(bodyStr).asJsonObject
                            val dataObj = if (root.has("data") && root.get("data").isJsonObject)
                                root.getAsJsonObject("data") else root
                            val msg = dataObj.get("message")?.asString ?: root.get("message")?.asString ?: "新版本已提交，等待审核"
                            // "version_id" is preferred and "id" is the fallback; when both are
                            // absent, versionId stays null and the call still succeeds.
                            val versionId = dataObj.get("version_id")?.asString ?: dataObj.get("id")?.asString
                            callback(Result.success(SubmitVersionUpdateResponse(msg, versionId)))
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    }
                }
            })
    }

    /**
     * 获取开发者自己上传的应用列表，并与本地缓存合并
     */
    fun getMyApps(
        context: Context,
        zoneSlug: String = "android",
        userId: String?,
        username: String?,
        callback: (Result<List<AppItem>>) -> Unit
    ) {
        val token = AuthManager(context).getAccessToken()
        val baseUrl = NetworkClient.BASE_URL
        // The uploader filter is added only for a non-blank userId; otherwise no URL is built here
        // and the request falls back to the unfiltered list.
        val urlWithUploaderId = userId?.takeIf { it.isNotBlank() }?.let {
            "$baseUrl/$zoneSlug/apps?uploader_id=$it&status=all&page=1&page_size=100"
        }
        val urlAllAppsForFallback = "$baseUrl/$zoneSlug/apps?status=all&page=1&page_size=100"
        // The cache is filtered before the request, so every fallback path below returns the same
        // local snapshot.
        val localApps = UploadedAppCache.getCachedApps(context)
            .filter { item ->
                val idMatch = !userId.isNullOrBlank() && (
                    item.uploader?.userId == userId ||
                        item.developer?.id == userId
                    )
                // equals on a nullable receiver is false when the field is null, so missing
                // developer or uploader data never counts as a name match.
                val nameMatch = !username.isNullOrBlank() && (
                    item.developerName.equals(username, ignoreCase = true) ||
                        item.developer?.username.equals(username, ignoreCase = true) ||
                        item.uploader?.username.equals(username, ignoreCase = true)
                    )
                // Pending items and items whose id begins with "app_" are kept whatever their
                // owner, so they survive even when userId and username are both blank.
                val tempLocalFallback = item.status == "pending" || item.id.startsWith("app_")
                idMatch || nameMatch || tempLocalFallback
            }

        // Only one request is ever sent: the unfiltered URL is used only when userId is blank, not
        // as a retry after the filtered call fails.
        val firstUrl = urlWithUploaderId ?: urlAllAppsForFallback
        val reqBuilder = Request.Builder().url(firstUrl).get()
        if (!token.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer $token")

        NetworkClient.getClient(context).newCall(reqBuilder.build())
            .enqueue(object : Callback {
                // Network failure is reported as success with the local apps, and the cache is
                // rewritten with just those filtered items, dropping any that did not match.
                override fun onFailure(call: Call, e: IOException) {
                    UploadedAppCache.replaceAll(context, localApps)
                    callback(Result.success(localApps))
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val bodyStr = it.body?.string() ?: ""
                        if (!it.isSuccessful) {
                            // 即使接口失败，也返回本地缓存数据
                            UploadedAppCache.replaceAll(context, localApps)
                            callback(Result.success(localApps))
                            return
                        }
                        try {
                            val remoteApps = parseAppList(bodyStr)
                            // Without any identity, remote results are discarded entirely and only
                            // the locally kept items are returned.
                            val matchedRemoteApps = if (userId.isNullOrBlank() && username.isNullOrBlank()) {
                                emptyList()
                            } else {
                                // 用当前账号身份对远端结果做二次匹配，避免混入他人应用。
                                remoteApps.filter { app ->
                                    val idMatch = !userId.isNullOrBlank() && (
                                        app.uploader?.userId == userId ||
                                            app.developer?.id == userId
                                        )
                                    val nameMatch = !username.isNullOrBlank() && (
                                        app.developerName.equals(username, ignoreCase = true) ||
                                            app.developer?.username.equals(username, ignoreCase = true) ||
                                            app.uploader?.username.equals(username, ignoreCase = true)
                                        )
                                    idMatch || nameMatch
                                }
                            }
                            // 同一应用以远端数据为准，保留首次出现的顺序；无 id 和包名的条目丢弃
                            val mergedMap = LinkedHashMap<String, AppItem>()
                            for (app in localApps + matchedRemoteApps) {
                                // The id is the key, with the package name as the fallback;
                                // entries with neither are skipped, and duplicates within one side
                                // keep the last value.
                                val key = app.id.ifBlank { app.packageName.orEmpty() }
                                if (key.isNotBlank()) mergedMap[key] = app
                            }
                            val mergedApps = mergedMap.values.toList()
                            // The cache now holds exactly the merged list, so later calls start
                            // from local and remote data combined.
                            UploadedAppCache.replaceAll(context, mergedApps)
                            callback(Result.success(mergedApps))
                        } catch (e: Exception) {
                            UploadedAppCache.replaceAll(context, localApps)
                            callback(Result.success(localApps))
                        }
                    }
                }
            })
    }

    /**
     * 管理员获取版本更新列表
     * GET /admin/version-updates?status=pending
     */
    fun getAdminVersionUpdates(
        context: Context,
        status: String = "pending",
        page: Int = 1,
        pageSize: Int = 50,
        callback: (Result<List<AdminVersionUpdateItem>>) -> Unit
    ) {
        val token = AuthManager(context).getAccessToken()
        // Admin paths are not prefixed with a zone slug, unlike the developer endpoints above.
        val url = NetworkClient.BASE_URL +
                "/admin/version-updates?status=$status&page=$page&page_size=$pageSize"

        val reqBuilder = Request.Builder().url(url).get()
        if (!token.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer $token")

        NetworkClient.getClient(context).newCall(reqBuilder.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val bodyStr = it.body?.string() ?: ""
                        if (!it.isSuccessful) {
                            val msg = extractErrorMessage(bodyStr, "获取审核列表失败 HTTP ${it.code}")
                            return callback(Result.failure(IOException(msg)))
                        }
                        try {
                            val list = parseVersionUpdateList(bodyStr)
                            callback(Result.success(list))
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    }
                }
            })
    }

    /**
     * 管理员审核版本更新（通过/拒绝）
     * POST /admin/versions/<version_id>/review
     */
    fun reviewVersionUpdate(
        context: Context,
        versionId: String,
        action: String,        // "approve" | "reject"
        rejectReason: String = "",
        callback: (Result<SimpleMessageResponse>) -> Unit
    ) {
        val token = AuthManager(context).getAccessToken()
        val url = NetworkClient.BASE_URL +
                "/admin/versions/$versionId/review"

        // The reject reason is sent only for "reject"; for other actions it is null, and Gson's
        // default settings leave null fields out of the JSON.
        val body = gson.toJson(
            AdminVersionReviewRequest(
                action = action,
                rejectReason = if (action == "reject") rejectReason else null
            )
        ).toRequestBody(JSON_MEDIA_TYPE)

        val reqBuilder = Request.Builder().url(url).post(body)
        if (!token.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer $token")

        NetworkClient.getClient(context).newCall(reqBuilder.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val bodyStr = it.body?.string() ?: ""
                        if (!it.isSuccessful) {
                            val msg = extractErrorMessage(bodyStr, "审核失败 HTTP ${it.code}")
                            return callback(Result.failure(IOException(msg)))
                        }
                        // Any action other than "approve" gets the rejection text as its default
                        // message.
                        val msg = extractMessageField(
                            bodyStr,
                            if (action == "approve") "版本已通过审核并上架" else "已拒绝该版本更新"
                        )
                        callback(Result.success(SimpleMessageResponse(msg)))
                    }
                }
            })
    }

    // ── 解析方法 ──
        private fun parseAppList(bodyStr: String): List<AppItem> {
        // TypeToken keeps the generic List<AppItem> type so Gson can build typed items instead of
        // raw maps.
        val type = object : TypeToken<List<AppItem>>() {}.type
        val root = JsonParser.parseString(bodyStr)
        if (root.isJsonObject) {
            val obj = root.asJsonObject
            // Envelope shapes are checked in order: top-level "list", then "data.list", then
            // "data" as an array; {"data": {"list": [...]}} matches the second branch.
            val arr = when {
                obj.has("list") -> obj.get("list")
                obj.has("data") && obj.get("data").isJsonObject && obj.getAsJsonObject("data").has("list") -> {
                    obj.getAsJsonObject("data").get("list")
                }
                obj.has("data") && obj.get("data").isJsonArray -> obj.get("data")
                else -> null
            }
            // A "list" key that is not an array also ends here with an empty list, because the
            // first when branch still wins.
            if (arr != null && arr.isJsonArray) {
                return gson.fromJson(arr, type)
            }
            return emptyList()
        }
        // A bare JSON array body is accepted too; any other root, such as a string or JSON null,
        // gives an empty list.
        if (root.isJsonArray) {
            return gson.fromJson(root, type)
        }
        return emptyList()
    }

    /**
     * Uses the same envelope rules as parseAppList, for admin version-update items.
     */
    private fun parseVersionUpdateList(bodyStr: String): List<AdminVersionUpdateItem> {
        val type = object : TypeToken<List<AdminVersionUpdateItem>>() {}.type
        val root = JsonParser.parseString(bodyStr)
        if (root.isJsonObject) {
            val obj = root.asJsonObject
            val arr = when {
                obj.has("list") -> obj.get("list")
                obj.has("data") && obj.get("data").isJsonObject && obj.getAsJsonObject("data").has("list") -> {
                    obj.getAsJsonObject("data").get("list")
                }
                obj.has("data") && obj.get("data").isJsonArray -> obj.get("data")
                else -> null
            }
            if (arr != null && arr.isJsonArray) {
                return gson.fromJson(arr, type)
            }
            return emptyList()
        }
        if (root.isJsonArray) {
            return gson.fromJson(root, type)
        }
        return emptyList()
    }

    /**
     * An "error" field beats "message"; a body that is empty, not JSON or not an object throws
     * inside and yields the default.
     */
    private fun extractErrorMessage(bodyStr: String, default: String): String {
        return try {
            val j = JsonParser.parseString(bodyStr).asJsonObject
            j.get("error")?.asString ?: j.get("message")?.asString ?: default
        } catch (_: Exception) { default }
    }

    /**
     * The top-level "message" is checked before "data.message"; if neither is found, or "data" is
     * not an object, the default is returned.
     */
    private fun extractMessageField(bodyStr: String, default: String): String {
        return try {
            val j = JsonParser.parseString(bodyStr).asJsonObject
            j.get("message")?.asString
                ?: j.get("data")?.asJsonObject?.get("message")?.asString
                ?: default
        } catch (_: Exception) { default }
    }
}
