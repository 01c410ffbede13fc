/*
 * Reports the outcome of an OkHttp call as Result<ReviewReplyListResponse> to a single lambda. The
 * response body is consumed once inside use, which closes the response whether decoding succeeds,
 * fails or returns early.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.ReviewReplyListResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SocialReviewRepliesCallback(
    private val callback: (Result<ReviewReplyListResponse>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // Built per response; the TypeToken subclass preserves
        // ApiResponse<ReviewReplyListResponse> for Gson at runtime.
        val responseType = object : TypeToken<ApiResponse<ReviewReplyListResponse>>() {}.type
        response.use {
            val body = try { response.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!response.isSuccessful || body == null) {
                callback(Result.failure(IOException("HTTP ${response.code}: $body")))
                return
            }
            try {
                val parsed = runCatching {
                    val wrapper: ApiResponse<ReviewReplyListResponse> =
                        SocialApi.gson.fromJson(body, responseType)
                    // Elvis fallback: the envelope decoded but data is null, so the whole body is
                    // tried as the unwrapped type.
                    wrapper.data ?: SocialApi.gson.fromJson(body, ReviewReplyListResponse::class.java)
                }.getOrElse { SocialApi.gson.fromJson(body, ReviewReplyListResponse::class.java) }

                if (parsed != null) {
                    callback(Result.success(parsed))
                } else {
                    // Reached when the bare decode returns null, such as for an empty or literal
                    // null body.
                    callback(Result.failure(IllegalStateException("Empty or invalid payload")))
                }
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }
}
