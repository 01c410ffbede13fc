/*
 * Gets a public profile result, or passes the same context, cleanId and lambda to
 * SocialApi.fallbackSocialUser. The fallback is used when the call fails in transport or returns a
 * non-2xx status. Only a successful response is parsed, envelope first and then bare object. Read
 * errors, a null body or an unusable payload report failure to the lambda instead of falling back.
 */
package com.eltetor.zhshop.api

import android.content.Context
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.UserPublicProfile
import java.io.IOException
import kotlin.io.use

internal class PublicProfileCallback(
    private val context: Context,
    private val cleanId: String,
    private val callback: (Result<UserPublicProfile>) -> Unit
) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        SocialApi.fallbackSocialUser(context, cleanId, callback)
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        if (!response.isSuccessful) {
            // The response is closed by hand here because this path returns before reaching the
            // use block.
            response.close()
            SocialApi.fallbackSocialUser(context, cleanId, callback)
            return
        }

        val successTypeToken = PublicProfileTypeToken().type
        response.use { resp ->
            val body = try { resp.body?.string() } catch (e: IOException) { callback(Result.failure(e)); return }
            // The status is already known to be successful, so only a null body fails here, and it
            // does so without the fallback.
            if (!resp.isSuccessful || body == null) {
                callback(Result.failure(IOException("HTTP ${resp.code}: $body")))
                return
            }

            try {
                // Accept both the ApiResponse envelope and a bare payload.
                val parsed: UserPublicProfile? = try {
                    SocialApi.gson.fromJson<ApiResponse<UserPublicProfile>>(body, successTypeToken).data
                        ?: SocialApi.gson.fromJson(body, UserPublicProfile::class.java)
                } catch (_: Throwable) {
                    SocialApi.gson.fromJson(body, UserPublicProfile::class.java)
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
