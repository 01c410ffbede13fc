/*
 * Adapts an OkHttp call to a Result<SocialUserListResponse> lambda, using UsersTypeToken for the
 * envelope type. Transport errors pass through, and the body is read once within use. A bad status
 * or null body fails with the code and text. After that, the envelope and bare shapes are tried in
 * turn.
 */
package com.eltetor.zhshop.api

import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.SocialUserListResponse
import java.io.IOException
import kotlin.io.use

internal class UsersCallback(
    private val callback: (Result<SocialUserListResponse>) -> Unit
) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val successTypeToken = UsersTypeToken().type
        response.use { resp ->
            val body = try { resp.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            if (!resp.isSuccessful || body == null) {
                callback(Result.failure(IOException("HTTP ${resp.code}: $body")))
                return
            }

            try {
                // Accept both the ApiResponse envelope and a bare payload.
                val parsed: SocialUserListResponse? = try {
                    // An envelope that parses but has null data falls back to the bare parse
                    // rather than failing at once.
                    SocialApi.gson.fromJson<ApiResponse<SocialUserListResponse>>(body, successTypeToken).data
                        ?: SocialApi.gson.fromJson(body, SocialUserListResponse::class.java)
                } catch (_: Throwable) {
                    SocialApi.gson.fromJson(body, SocialUserListResponse::class.java)
                }
                if (parsed != null) {
                    callback(Result.success(parsed))
                } else {
                    callback(Result.failure(IllegalStateException("Empty or invalid payload")))
                }
            } catch (e: Exception) {
                // Catches parse exceptions not handled above, so malformed JSON becomes a failure
                // result instead of escaping the callback.
                callback(Result.failure(e))
            }
        }
    }
}
