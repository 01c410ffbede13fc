/*
 * Delivers a FeedListResponse or a failure to one consumer lambda from an OkHttp callback. use
 * closes the response on every path, and any decode error caught below becomes a failure rather
 * than being thrown out of onResponse.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.FeedListResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SocialMyFeedCallback(
    private val callback: (Result<FeedListResponse>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        val responseType = object : TypeToken<ApiResponse<FeedListResponse>>() {}.type
        response.use {
            // A read error returns from onResponse itself, since use is inline; the body string is
            // kept for both decode attempts.
            val body = try { response.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!response.isSuccessful || body == null) {
                callback(Result.failure(IOException("HTTP ${response.code}: $body")))
                return
            }
            try {
                val parsed = runCatching {
                    val wrapper: ApiResponse<FeedListResponse> = SocialApi.gson.fromJson(body, responseType)
                    // A body that parses as the envelope but lacks data is decoded again as a bare
                    // FeedListResponse.
                    wrapper.data ?: SocialApi.gson.fromJson(body, FeedListResponse::class.java)
                }.getOrElse { SocialApi.gson.fromJson(body, FeedListResponse::class.java) }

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
