/*
 * Marks a collection public or private through an authorised call and reports the outcome as a
 * Result, without reading the response body.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.model.SetVisibilityRequest
import com.eltetor.zhshop.util.AuthManager

internal suspend fun CommunityRepository.setCollectionVisibilityResult(
    authManager: AuthManager,
    collectionId: String,
    isPublic: Boolean
): Result<Unit> {
    return try {
        // A missing token returns failure before the request is built.
        val token = authManager.accessToken ?: return Result.failure(Exception("未登录"))
        val request = SetVisibilityRequest(isPublic)
        val response = api.setCollectionVisibility("Bearer $token", collectionId, request)

        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            Result.failure(Exception("设置可见性失败: ${response.code()}"))
        }
    } catch (e: Exception) {
        // Exceptions from the call, such as network errors, become failures here instead of
        // reaching the caller.
        Result.failure(e)
    }
}
