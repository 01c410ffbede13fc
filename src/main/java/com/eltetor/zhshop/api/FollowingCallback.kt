/*
 * Adapts an OkHttp call to a Result<FollowingListResponse> lambda in the same way as the other
 * list callbacks. The body is read once inside use, so the response closes on every return. A
 * non-2xx status or null body fails with the status code and body text, and parsing tries the
 * envelope first.
 */
package com.eltetor.zhshop.api

import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.FollowingListResponse
import java.io.IOException
import kotlin.io.use

internal class FollowingCallback(
    private val callback: (Result<FollowingListResponse>) -> Unit
) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val successTypeToken = FollowingTypeToken().type
        response.use { resp ->
            val body = try { resp.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!resp.isSuccessful || body == null) {
                callback(Result.failure(IOException("HTTP ${resp.code}: $body")))
                return
            }

            try {
                // Accept both the ApiResponse envelope and a bare payload.
                val parsed: FollowingListResponse? = try {
                    SocialApi.gson.fromJson<ApiResponse<FollowingListResponse>>(body, successTypeToken).data
                        ?: SocialApi.gson.fromJson(body, FollowingListResponse::class.java)
                } catch (_: Throwable) {
                    SocialApi.gson.fromJson(body, FollowingListResponse::class.java)
                }
                // Null here means both parses produced nothing, as with an empty body. A bare
                // parse that throws reaches the outer catch instead.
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
