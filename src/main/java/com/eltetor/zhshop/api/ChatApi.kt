/*
 * ChatApi is a singleton client for the chat REST endpoints: user presence, conversations,
 * messages and conversation files. Each method builds an OkHttp request against the shared base
 * URL and enqueues it on the client from NetworkClient.getClient(context). It then hands a Kotlin
 * Result to the caller's callback, which OkHttp runs on its own background thread rather than the
 * main thread. Successful bodies are parsed with one shared Gson into the ApiResponse envelope,
 * and its data field is unwrapped. A non-2xx status or a missing body becomes an IOException
 * carrying the code and body text. getOrCreateDirectConversation is the only method that chains
 * calls: it runs getConversations and then, when no match is found, createConversation.
 */
package com.eltetor.zhshop.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.ChatFile
import com.eltetor.zhshop.model.ChatMessage
import com.eltetor.zhshop.model.Conversation
import com.eltetor.zhshop.model.ConversationDetail
import com.eltetor.zhshop.model.ConversationListResponse
import com.eltetor.zhshop.model.MessageListResponse
import com.eltetor.zhshop.model.PresenceItem
import com.eltetor.zhshop.model.PresenceUpdateResponse
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object ChatApi {
    /**
     * Captured once, when the object is first initialized, and used as the prefix of every request
     * URL below.
     */
    private val BASE_URL = NetworkClient.BASE_URL
    /**
     * One Gson instance serves all callbacks; Gson is thread-safe, so concurrent responses can
     * share it.
     */
    private val gson = Gson()
    /**
     * Every POST body in this object is JSON encoded as UTF-8 with this content type.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    // ── Presence ──
    fun updatePresence(context: Context, status: String, callback: ((Result<PresenceUpdateResponse>) -> Unit)? = null) {
        // The callback is optional, so callers can fire a presence update and ignore the outcome;
        // every invoke below is null-safe.
        val am = AuthManager(context)
        val token = am.getAccessToken()
        // A missing or blank token fails at once, before any request is built, so nothing is sent
        // while logged out.
        if (token.isNullOrBlank()) {
            callback?.invoke(Result.failure(IllegalStateException("未登录")))
            return
        }
        // The request body is a single-field JSON object, for example {"status":"online"}.
        val bodyMap = mapOf("status" to status)
        val json = gson.toJson(bodyMap)
        val body = json.toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$BASE_URL/chat/presence")
            .post(body)
            .build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { callback?.invoke(Result.failure(e)) }
            override fun onResponse(call: Call, response: Response) {
                // use() closes the response, and with it the body, on every path, including when
                // parsing throws.
                response.use { r ->
                    val respBody = r.body?.string()
                    if (r.isSuccessful && respBody != null) {
                        try {
                            // Parsing tries the ApiResponse envelope first; if its data is null,
                            // the whole body is read as a bare PresenceUpdateResponse. For an
                            // empty body, Gson returns null, so reading .data throws a
                            // NullPointerException. The catch then makes a raw parse, which also
                            // yields null.
                            val parsed = try {
                                val type = object : TypeToken<ApiResponse<PresenceUpdateResponse>>() {}.type
                                val resp = gson.fromJson<ApiResponse<PresenceUpdateResponse>>(respBody, type)
                                resp.data ?: gson.fromJson(respBody, PresenceUpdateResponse::class.java)
                            } catch (e: Throwable) {
                                // Fallback: try raw object
                                gson.fromJson(respBody, PresenceUpdateResponse::class.java)
                            }
                            // When every parse yields null, the result is built from the status
                            // that was sent, so an empty successful body still reports success.
                            callback?.invoke(Result.success(parsed ?: PresenceUpdateResponse(status = status)))
                        } catch (e: Exception) {
                            // Catches exceptions thrown by the fallback parse inside the inner
                            // catch, such as malformed JSON, and reports them as failure.
                            callback?.invoke(Result.failure(e))
                        }
                    } else callback?.invoke(Result.failure(IOException("HTTP ${r.code}: $respBody")))
                }
            }
        })
    }

    fun getPresenceBatch(context: Context, userIds: List<String>, callback: (Result<List<PresenceItem>>) -> Unit) {
        // An empty id list succeeds with an empty result without checking the token or touching
        // the network.
        if (userIds.isEmpty()) { callback(Result.success(emptyList())); return }
        val am = AuthManager(context)
        val token = am.getAccessToken()
        if (token.isNullOrBlank()) {
            callback(Result.failure(IllegalStateException("未登录")))
            return
        }
        // Only the first 100 ids are sent, joined by commas; ["a","b"] becomes "a,b", which the
        // next line encodes as "a%2Cb".
        val ids = userIds.take(100).joinToString(",")
        // If encoding throws, the raw joined string goes into the query unchanged.
        val encodedIds = try { URLEncoder.encode(ids, "UTF-8") } catch (e: Exception) { ids }
        val url = "$BASE_URL/chat/presence?user_ids=$encodedIds"
        val request = Request.Builder().url(url).get().build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val body = r.body?.string()
                    if (r.isSuccessful && body != null) {
                        try {
                            // Accepts both a wrapped response and a bare list
                            val list: List<PresenceItem> = try {
                                // A bare JSON array cannot be read as the envelope object, so Gson
                                // throws and the catch below parses the body as a plain list
                                // instead.
                                val typeWrapper = object : TypeToken<ApiResponse<List<PresenceItem>>>() {}.type
                                val resp = gson.fromJson<ApiResponse<List<PresenceItem>>>(body, typeWrapper)
                                // An envelope whose data is null falls through to a bare-list
                                // parse of the same body.
                                resp.data ?: run {
                                    val typeDirect = object : TypeToken<List<PresenceItem>>() {}.type
                                    gson.fromJson(body, typeDirect)
                                }
                            } catch (e: Throwable) {
                                val typeDirect = object : TypeToken<List<PresenceItem>>() {}.type
                                // The !! turns a null parse result into an exception, which the
                                // outer catch reports as failure.
                                gson.fromJson<List<PresenceItem>>(body, typeDirect)!!
                            }
                            callback(Result.success(list ?: emptyList()))
                        } catch (e: Exception) { callback(Result.failure(e)) }
                    } else callback(Result.failure(IOException("HTTP ${r.code}: $body")))
                }
            }
        })
    }

    // ── Conversations ──
    fun getConversations(context: Context, callback: (Result<List<Conversation>>) -> Unit) {
        val request = Request.Builder().url("$BASE_URL/chat/conversations").get().build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val body = r.body?.string()
                    if (r.isSuccessful && body != null) {
                        try {
                            val type = object : TypeToken<ApiResponse<ConversationListResponse>>() {}.type
                            val resp = gson.fromJson<ApiResponse<ConversationListResponse>>(body, type)
                            // A missing data field or missing list is treated as an empty
                            // conversation list, not as an error.
                            callback(Result.success(resp.data?.list ?: emptyList()))
                        } catch (e: Exception) { callback(Result.failure(e)) }
                    } else callback(Result.failure(IOException("HTTP ${r.code}: $body")))
                }
            }
        })
    }

    fun getConversationDetail(context: Context, convId: String, callback: (Result<ConversationDetail>) -> Unit) {
        val url = "$BASE_URL/chat/conversations/$convId"
        val request = Request.Builder().url(url).get().build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
            override fun onResponse(call: Call, response: Response) {
                response.use { r -> val body = r.body?.string(); if (r.isSuccessful && body != null) {
                    try {
                        val type = object : TypeToken<ApiResponse<ConversationDetail>>() {}.type
                        val resp = gson.fromJson<ApiResponse<ConversationDetail>>(body, type)
                        // A null data field becomes an IllegalStateException via error(); the
                        // catch below turns it into a failure result.
                        callback(Result.success(resp.data ?: error("Empty conversation detail")))
                    } catch (e: Exception) { callback(Result.failure(e)) }
                } else callback(Result.failure(IOException("HTTP ${r.code}: $body"))) }
            }
        })
    }

    fun getOrCreateDirectConversation(context: Context, targetUserId: String, name: String? = null, callback: (Result<Conversation>) -> Unit) {
        // Matching relies on the full conversation list, so the lookup costs one GET before any
        // create. The callback then runs either from that GET or from the later POST.
        getConversations(context) { result ->
            if (result.isSuccess) {
                // Only a conversation of type "direct" can match; it matches if its owner or last
                // sender is the target. The first such conversation in list order wins.
                val existing = result.getOrThrow().firstOrNull { c ->
                    (c.type == "direct") && (c.ownerId == targetUserId || c.lastMessage?.senderId == targetUserId)
                }
                // A matching conversation is returned as is, with no further request.
                if (existing != null) {
                    callback(Result.success(existing))
                } else {
                    // 直接创建单聊
                    createConversation(context, "direct", targetUserId, name, null, callback)
                }
            } else {
                // 失败也尝试创建
                createConversation(context, "direct", targetUserId, name, null, callback)
            }
        }
    }

    // 请求体字段：type/target_user_id/name/member_ids
    fun createConversation(context: Context, type: String = "direct", targetUserId: String? = null, name: String? = null, memberIds: List<String>? = null, callback: (Result<Conversation>) -> Unit) {
        // "type" is always present in the body; the other fields are added only when they apply.
        val bodyMap = mutableMapOf<String, Any>(
            "type" to type
        )
        // target_user_id is sent only for direct conversations with a non-blank target; type
        // "group" with target "u1" omits it.
        if (type == "direct" && !targetUserId.isNullOrBlank()) bodyMap["target_user_id"] = targetUserId
        if (name != null) bodyMap["name"] = name
        // A null list leaves member_ids out, while an empty list is sent as [].
        if (memberIds != null) bodyMap["member_ids"] = memberIds
        val json = gson.toJson(bodyMap)
        val body = json.toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url("$BASE_URL/chat/conversations").post(body).build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
            override fun onResponse(call: Call, response: Response) {
                response.use { r -> val body = r.body?.string(); if (r.isSuccessful && body != null) {
                    // A null data field becomes a failure through error(), just as in
                    // getConversationDetail.
                    try { val type = object : TypeToken<ApiResponse<Conversation>>() {}.type; val resp = gson.fromJson<ApiResponse<Conversation>>(body, type); callback(Result.success(resp.data ?: error("Empty conversation response"))) } catch (e: Exception) { callback(Result.failure(e)) }
                } else callback(Result.failure(IOException("HTTP ${r.code}: $body"))) }
            }
        })
    }

    // ── Messages ──
    fun getMessages(context: Context, convId: String, pageSize: Int = 50, before: String? = null, callback: (Result<MessageListResponse>) -> Unit) {
        // pageSize is passed through unchecked, so the server decides how to treat zero or
        // negative values.
        var url = "$BASE_URL/chat/conversations/$convId/messages?page_size=$pageSize"
        // The before cursor is URL-encoded and appended only when non-blank; null or "" fetches
        // without a cursor.
        if (!before.isNullOrBlank()) url += "&before=${URLEncoder.encode(before, "UTF-8")}"
        val request = Request.Builder().url(url).get().build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
            override fun onResponse(call: Call, response: Response) {
                response.use { r -> val body = r.body?.string(); if (r.isSuccessful && body != null) {
                    try {
                        val type = object : TypeToken<ApiResponse<MessageListResponse>>() {}.type
                        val resp = gson.fromJson<ApiResponse<MessageListResponse>>(body, type)
                        // A null data field yields an empty MessageListResponse, so an empty page
                        // reads as success.
                        callback(Result.success(resp.data ?: MessageListResponse(emptyList())))
                    } catch (e: Exception) { callback(Result.failure(e)) }
                } else callback(Result.failure(IOException("HTTP ${r.code}: $body"))) }
            }
        })
    }

    // 请求体字段：type/content/extra/reply_to_id
    fun sendMessage(context: Context, convId: String, type: String = "text", content: String, extra: Map<String, Any>? = null, replyToId: String? = null, callback: (Result<ChatMessage>) -> Unit) {
        val url = "$BASE_URL/chat/conversations/$convId/messages"
        // type and content are always sent, even when content is an empty string.
        val bodyMap = mutableMapOf<String, Any>(
            "type" to type,
            "content" to content
        )
        // An empty extra map is left out just as null is, so the server never receives "extra":{}.
        if (extra != null && extra.isNotEmpty()) bodyMap["extra"] = extra
        if (!replyToId.isNullOrBlank()) bodyMap["reply_to_id"] = replyToId
        val json = gson.toJson(bodyMap)
        val body = json.toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(url).post(body).build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
            override fun onResponse(call: Call, response: Response) {
                response.use { r -> val body = r.body?.string(); if (r.isSuccessful && body != null) {
                    // The server must echo the created message in data; a null data field is
                    // reported as failure.
                    try { val type = object : TypeToken<ApiResponse<ChatMessage>>() {}.type; val resp = gson.fromJson<ApiResponse<ChatMessage>>(body, type); callback(Result.success(resp.data ?: error("Empty message response"))) } catch (e: Exception) { callback(Result.failure(e)) }
                } else callback(Result.failure(IOException("HTTP ${r.code}: $body"))) }
            }
        })
    }

    // ── Files ──
    fun getConversationFiles(context: Context, convId: String, callback: (Result<List<ChatFile>>) -> Unit) {
        val url = "$BASE_URL/chat/conversations/$convId/files"
        val request = Request.Builder().url(url).get().build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
            override fun onResponse(call: Call, response: Response) {
                response.use { r -> val body = r.body?.string(); if (r.isSuccessful && body != null) {
                    try {
                        val type = object : TypeToken<ApiResponse<List<ChatFile>>>() {}.type
                        val resp = gson.fromJson<ApiResponse<List<ChatFile>>>(body, type)
                        // A null data field is treated as a conversation with no files.
                        callback(Result.success(resp.data ?: emptyList()))
                    } catch (e: Exception) { callback(Result.failure(e)) }
                } else callback(Result.failure(IOException("HTTP ${r.code}: $body"))) }
            }
        })
    }
}
