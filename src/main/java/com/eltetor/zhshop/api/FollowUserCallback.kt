/*
 * Delivers a follow-user response to a caller-supplied callback as Result<FollowResultData>.
 * Network, HTTP-status, body-read and parse errors all become Result.failure.
 */
package com.eltetor.zhshop.api

/**
 * Helper for followUser call.
 */
internal class FollowUserCallback(
    private val callback: (Result<com.eltetor.zhshop.model.FollowResultData>) -> Unit
) : okhttp3.Callback {

    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val type = object : com.google.gson.reflect.TypeToken<
            com.eltetor.zhshop.model.ApiResponse<com.eltetor.zhshop.model.FollowResultData>
            >() {}.type
        // use closes the response on every exit, including the non-local return taken when reading
        // the body throws.
        response.use { resp ->
            val body = try { resp.body?.string() } catch (e: java.io.IOException) { callback(Result.failure(e)); return }
            if (!resp.isSuccessful || body == null) {
                callback(Result.failure(java.io.IOException("HTTP ${resp.code}: $body")))
                return@onResponse
            }
            try {
                val payload = try {
                    SocialApi.gson.fromJson<com.eltetor.zhshop.model.ApiResponse<com.eltetor.zhshop.model.FollowResultData>>(body, type).data
                } catch (_: Throwable) {
                    null
                } ?: SocialApi.gson.fromJson(body, com.eltetor.zhshop.model.FollowResultData::class.java)
                // payload is null only when the envelope gave no data and the bare parse also
                // returned null, for example for a body Gson reads as JSON null.
                if (payload == null) callback(Result.failure(IllegalStateException("Empty or invalid payload")))
                else callback(Result.success(payload))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }
}
