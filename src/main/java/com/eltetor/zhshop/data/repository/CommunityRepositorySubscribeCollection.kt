/*
 * Subscribes to a collection with the stored access token and reports the outcome as a Result.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.util.AuthManager

internal suspend fun CommunityRepository.subscribeCollectionResult(authManager: AuthManager, collectionId: String): Result<Unit> {
    return try {
        val token = authManager.accessToken ?: return Result.failure(Exception("未登录"))
        val response = api.subscribeCollection("Bearer $token", collectionId)

        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            // A non-2xx status becomes a failure carrying the HTTP code, so a 404 shows up in the
            // message text.
            Result.failure(Exception("订阅失败: ${response.code()}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
