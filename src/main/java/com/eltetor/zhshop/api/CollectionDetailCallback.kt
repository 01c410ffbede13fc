/*
 * Turns an OkHttp response into a SocialCollectionDetail result for a caller-supplied callback,
 * and accepts either a body wrapped in ApiResponse or a bare detail object. Transport errors,
 * non-2xx codes, a null or unreadable body, parse exceptions and an empty payload all reach the
 * callback as Result.failure.
 */
package com.eltetor.zhshop.api

/**
 * Helper for getCollectionDetail call.
 */
internal class CollectionDetailCallback(
    private val callback: (Result<com.eltetor.zhshop.model.SocialCollectionDetail>) -> Unit
) : okhttp3.Callback {

    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val type = object : com.google.gson.reflect.TypeToken<
            com.eltetor.zhshop.model.ApiResponse<com.eltetor.zhshop.model.SocialCollectionDetail>
            >() {}.type
        response.use { resp ->
            val body = try { resp.body?.string() } catch (e: java.io.IOException) { callback(Result.failure(e)); return }
            if (!resp.isSuccessful || body == null) {
                // On a 404 whose body is {}, the message reads "HTTP 404: {}".
                callback(Result.failure(java.io.IOException("HTTP ${resp.code}: $body")))
                return@onResponse
            }
            try {
                // If the envelope parse throws or the body has no data field, the body is read
                // again as an unwrapped SocialCollectionDetail.
                val payload = try {
                    SocialApi.gson.fromJson<com.eltetor.zhshop.model.ApiResponse<com.eltetor.zhshop.model.SocialCollectionDetail>>(body, type).data
                } catch (_: Throwable) {
                    null
                } ?: if (SocialApi.gson.fromJson(body, com.google.gson.JsonObject::class.java)?.has("data") == true) null
                else SocialApi.gson.fromJson(body, com.eltetor.zhshop.model.SocialCollectionDetail::class.java)
                if (payload == null) callback(Result.failure(IllegalStateException("Empty or invalid payload")))
                else callback(Result.success(payload))
            } catch (e: Exception) {
                // Catches what the JsonObject check or the bare parse throws, such as a body that
                // is not a JSON object.
                callback(Result.failure(e))
            }
        }
    }
}
