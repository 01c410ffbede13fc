package com.eltetor.zhshop.api

/**
 * Helper for createReviewReply call.
 */
internal class CreateReviewReplyCallback(
    private val callback: (Result<com.eltetor.zhshop.model.ReviewReplyResultData>) -> Unit
) : okhttp3.Callback {

    /**
     * Transport errors such as timeouts or refused connections reach the caller unchanged as a
     * failed Result.
     */
    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // The anonymous TypeToken subclass keeps the generic argument, so Gson can build the
        // ApiResponse wrapper with its typed data field.
        val type = object : com.google.gson.reflect.TypeToken<
            com.eltetor.zhshop.model.ApiResponse<com.eltetor.zhshop.model.ReviewReplyResultData>
            >() {}.type
        response.use { resp ->
            val body = try { resp.body?.string() } catch (e: java.io.IOException) { callback(Result.failure(e)); return }
            // A non-2xx status or missing body fails with the status code and whatever body text
            // was read, which may be "null".
            if (!resp.isSuccessful || body == null) {
                callback(Result.failure(java.io.IOException("HTTP ${resp.code}: $body")))
                return@onResponse
            }
            try {
                // The wrapped ApiResponse is tried first; if it throws or has null data, the body
                // is parsed again as a bare ReviewReplyResultData, unless it is an envelope
                // carrying a "data" field, whose null data then fails as an empty payload.
                val payload = try {
                    SocialApi.gson.fromJson<com.eltetor.zhshop.model.ApiResponse<com.eltetor.zhshop.model.ReviewReplyResultData>>(body, type).data
                } catch (_: Throwable) {
                    null
                } ?: if (SocialApi.gson.fromJson(body, com.google.gson.JsonObject::class.java)?.has("data") == true) null
                else SocialApi.gson.fromJson(body, com.eltetor.zhshop.model.ReviewReplyResultData::class.java)
                // A JSON "null" body, or the bare parse also yielding null, ends here rather than
                // as a null success.
                if (payload == null) callback(Result.failure(IllegalStateException("Empty or invalid payload")))
                else callback(Result.success(payload))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }
}
