/*
 * Turns an OkHttp call outcome into a Result of ReviewReplyResultData passed to one lambda.
 * Network errors, unreadable bodies, non-success statuses and parse errors become Result.failure.
 * A readable body is parsed first as an ApiResponse envelope, then as a bare payload.
 */
package com.eltetor.zhshop.api

import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.ReviewReplyResultData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ReviewReplyCallback(
    private val callback: (Result<ReviewReplyResultData>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        val typeToken = object : com.google.gson.reflect.TypeToken<ApiResponse<ReviewReplyResultData>>() {}.type
        response.use {
            // Reading the body can throw; that is reported as a failure, and the handler returns
            // before any parsing.
            val bodyString = try { it.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!it.isSuccessful || bodyString == null) {
                callback(Result.failure(IOException("HTTP ${it.code}: $bodyString")))
                return
            }
            try {
                // The server may send the payload wrapped in ApiResponse or bare
                val parsed = runCatching {
                    val wrapped = SocialApi.gson.fromJson<ApiResponse<ReviewReplyResultData>>(bodyString, typeToken)
                    // A wrapper whose data is null, such as a bare object with no envelope fields,
                    // falls back to parsing the whole body as the payload itself.
                    wrapped.data ?: SocialApi.gson.fromJson(bodyString, ReviewReplyResultData::class.java)
                }.getOrElse {
                    SocialApi.gson.fromJson(bodyString, ReviewReplyResultData::class.java)
                }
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
