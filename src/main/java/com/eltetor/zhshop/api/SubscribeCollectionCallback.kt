/*
 * Maps an OkHttp response for a collection subscription into a Result for the supplied lambda. A
 * failure comes from the transport, a non-2xx status or missing body, a parse error, or a body
 * with no payload. Otherwise the envelope's data, or the body read as a bare result, is the
 * success.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.CollectionSubscribeResultData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SubscribeCollectionCallback(
    private val callback: (Result<CollectionSubscribeResultData>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
    override fun onResponse(call: Call, response: Response) {
        val type = object : TypeToken<ApiResponse<CollectionSubscribeResultData>>() {}.type
        response.use {
            val body = try { it.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!it.isSuccessful || body == null) { callback(Result.failure(IOException("HTTP ${it.code}: $body"))); return }
            // Fall back to the bare payload when the ApiResponse envelope is missing or empty
            val data = try {
                SocialApi.gson.fromJson<ApiResponse<CollectionSubscribeResultData>>(body, type).data
            } catch (_: Throwable) { null } ?: try {
                SocialApi.gson.fromJson(body, CollectionSubscribeResultData::class.java)
            } catch (e: Exception) { callback(Result.failure(e)); return }
            try { if (data != null) callback(Result.success(data)) else callback(Result.failure(IllegalStateException("Empty or invalid payload"))) } catch (e: Exception) { callback(Result.failure(e)) }
        }
    }
}
