/*
 * Adapts an OkHttp call to a Result<FollowerListResponse> lambda. Transport errors pass straight
 * through to the lambda. The body is read once. A non-2xx status or a null body becomes an
 * IOException holding the code and body. Otherwise Gson tries the ApiResponse envelope before the
 * bare object.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.FollowerListResponse
import java.io.IOException
import kotlin.io.use

internal class FollowersCallback(
    private val callback: (Result<FollowerListResponse>) -> Unit
) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // An anonymous TypeToken subclass keeps the generic argument, which a class literal would
        // erase.
        val successTypeToken = object : TypeToken<ApiResponse<FollowerListResponse>>() {}.type
        response.use { resp ->
            val body = try { resp.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!resp.isSuccessful || body == null) {
                callback(Result.failure(IOException("HTTP ${resp.code}: $body")))
                return
            }

            try {
                // Accept both the ApiResponse envelope and a bare payload.
                val parsed: FollowerListResponse? = try {
                    SocialApi.gson.fromJson<ApiResponse<FollowerListResponse>>(body, successTypeToken).data
                        ?: SocialApi.gson.fromJson(body, FollowerListResponse::class.java)
                } catch (_: Throwable) {
                    // Any failure in the envelope step retries the body as a bare object. That
                    // includes reading .data on the null Gson returns for an empty body.
                    SocialApi.gson.fromJson(body, FollowerListResponse::class.java)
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
