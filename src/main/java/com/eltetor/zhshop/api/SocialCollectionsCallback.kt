/*
 * Turns an OkHttp call outcome into a Result of SocialCollectionListResponse for one consumer
 * lambda. Transport errors pass straight through; a response is read once, non-2xx codes become
 * IOExceptions, and the body is decoded as an ApiResponse envelope, falling back to the bare list
 * type.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.SocialCollectionListResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SocialCollectionsCallback(
    private val callback: (Result<SocialCollectionListResponse>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // The anonymous subclass keeps the generic argument that erasure would drop, so Gson can
        // type the envelope's data.
        val responseType = object :
            TypeToken<ApiResponse<SocialCollectionListResponse>>() {}.type
        response.use {
            val body = try { response.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!response.isSuccessful || body == null) {
                // For example, a 404 with body "missing" reports "HTTP 404: missing".
                callback(Result.failure(IOException("HTTP ${response.code}: $body")))
                return
            }
            try {
                val parsed = runCatching {
                    val wrapper: ApiResponse<SocialCollectionListResponse> =
                        SocialApi.gson.fromJson(body, responseType)
                    wrapper.data ?: SocialApi.gson.fromJson(body, SocialCollectionListResponse::class.java)
                }.getOrElse { SocialApi.gson.fromJson(body, SocialCollectionListResponse::class.java) }

                // Null only if the bare-type fallback decodes nothing.
                if (parsed != null) {
                    callback(Result.success(parsed))
                } else {
                    callback(Result.failure(IllegalStateException("Empty or invalid payload")))
                }
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }
}
