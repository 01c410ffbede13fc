/*
 * Bridges an OkHttp callback to a Result<UserActivityListResponse> consumer. onFailure covers
 * transport errors; onResponse checks status, then decodes the body in two shapes, an ApiResponse
 * envelope or the plain list, so either format yields the same result type.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.UserActivityListResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SocialUserActivitiesCallback(
    private val callback: (Result<UserActivityListResponse>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        val responseType = object : TypeToken<ApiResponse<UserActivityListResponse>>() {}.type
        response.use {
            // string() drains the body, so it is read once here and reused by every decode below.
            val body = try { response.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!response.isSuccessful || body == null) {
                callback(Result.failure(IOException("HTTP ${response.code}: $body")))
                return
            }
            try {
                val parsed = runCatching {
                    val wrapper: ApiResponse<UserActivityListResponse> =
                        SocialApi.gson.fromJson(body, responseType)
                    wrapper.data ?: SocialApi.gson.fromJson(body, UserActivityListResponse::class.java)
                }.getOrElse {
                    SocialApi.gson.fromJson(body, UserActivityListResponse::class.java)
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
