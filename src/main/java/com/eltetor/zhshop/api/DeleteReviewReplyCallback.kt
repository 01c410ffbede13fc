/*
 * Turns an OkHttp response into a SimpleActionResponse result. IO errors, non-2xx statuses and
 * null bodies fail. A successful body is read first as ApiResponse<SimpleActionResponse>, and if
 * that yields nothing, it is read as a bare SimpleActionResponse.
 */
package com.eltetor.zhshop.api

/**
 * Helper for deleteReviewReply call.
 */
internal class DeleteReviewReplyCallback(
    private val callback: (Result<com.eltetor.zhshop.model.SimpleActionResponse>) -> Unit
) : okhttp3.Callback {

    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val type = object : com.google.gson.reflect.TypeToken<
            com.eltetor.zhshop.model.ApiResponse<com.eltetor.zhshop.model.SimpleActionResponse>
            >() {}.type
        response.use { resp ->
            val body = try { resp.body?.string() } catch (e: java.io.IOException) { callback(Result.failure(e)); return }
            if (!resp.isSuccessful || body == null) {
                callback(Result.failure(java.io.IOException("HTTP ${resp.code}: $body")))
                return@onResponse
            }
            try {
                // No check for a "data" key is made here, so an envelope whose data is null is
                // re-read as a bare SimpleActionResponse. Gson skips unknown fields, so that read
                // can still return an object and be reported as success.
                val payload = try {
                    SocialApi.gson.fromJson<com.eltetor.zhshop.model.ApiResponse<com.eltetor.zhshop.model.SimpleActionResponse>>(body, type).data
                } catch (_: Throwable) {
                    null
                } ?: SocialApi.gson.fromJson(body, com.eltetor.zhshop.model.SimpleActionResponse::class.java)
                if (payload == null) callback(Result.failure(IllegalStateException("Empty or invalid payload")))
                else callback(Result.success(payload))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }
}
