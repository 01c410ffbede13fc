/*
 * Turns an OkHttp response for a collection visibility change into a Result passed to the supplied
 * lambda. Network errors, non-2xx or bodyless responses and unparsable JSON become failures, and a
 * parsed payload becomes a success. The body is parsed first as an ApiResponse envelope, then as
 * the bare result, both through the shared SocialApi.gson.
 */
package com.eltetor.zhshop.api

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.CollectionVisibilityResultData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetCollectionVisibilityCallback(
    private val callback: (Result<CollectionVisibilityResultData>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
    override fun onResponse(call: Call, response: Response) {
        val type = object : TypeToken<ApiResponse<CollectionVisibilityResultData>>() {}.type
        response.use {
            val body = try { it.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!it.isSuccessful || body == null) { callback(Result.failure(IOException("HTTP ${it.code}: $body"))); return }
            // Fall back to the bare payload when the ApiResponse envelope is missing; an envelope
            // whose data is null is no payload
            val data = try {
                SocialApi.gson.fromJson<ApiResponse<CollectionVisibilityResultData>>(body, type).data
            } catch (_: Throwable) { null } ?: try {
                // A body like {"data":null} parses as an envelope without data; this key check
                // keeps it from being read as a bare result and sends it to the failure below.
                if (SocialApi.gson.fromJson(body, JsonObject::class.java)?.has("data") == true) null
                else SocialApi.gson.fromJson(body, CollectionVisibilityResultData::class.java)
            } catch (e: Exception) { callback(Result.failure(e)); return }
            try { if (data != null) callback(Result.success(data)) else callback(Result.failure(IllegalStateException("Empty or invalid payload"))) } catch (e: Exception) { callback(Result.failure(e)) }
        }
    }
}
