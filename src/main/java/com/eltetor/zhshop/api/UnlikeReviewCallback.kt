/*
 * Converts an OkHttp response to an unlike-review request into a Result for the supplied lambda,
 * using the same body read, status check and two-step parse as the other action callbacks.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.SimpleActionResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UnlikeReviewCallback(
    private val callback: (Result<SimpleActionResponse>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) { callback(Result.failure(e)) }
    override fun onResponse(call: Call, response: Response) {
        val type = object : TypeToken<ApiResponse<SimpleActionResponse>>() {}.type
        response.use {
            val body = try { it.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            // Failed statuses carry the body text into the message, e.g. a 404 with body {} gives
            // IOException "HTTP 404: {}"; a missing body prints as null.
            if (!it.isSuccessful || body == null) { callback(Result.failure(IOException("HTTP ${it.code}: $body"))); return }
            // Fall back to the bare payload when the ApiResponse envelope is missing or empty
            val data = try {
                SocialApi.gson.fromJson<ApiResponse<SimpleActionResponse>>(body, type).data
            } catch (_: Throwable) { null } ?: try {
                // Reached when the envelope parse throws or has null data; an exception here is
                // reported and stops processing.
                SocialApi.gson.fromJson(body, SimpleActionResponse::class.java)
            } catch (e: Exception) { callback(Result.failure(e)); return }
            try { if (data != null) callback(Result.success(data)) else callback(Result.failure(IllegalStateException("Empty or invalid payload"))) } catch (e: Exception) { callback(Result.failure(e)) }
        }
    }
}
