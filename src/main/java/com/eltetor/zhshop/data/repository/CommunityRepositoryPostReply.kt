/*
 * Posts a reply to a review with an optional parentId and reports the outcome as a Result.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.model.PostReplyRequest
import com.eltetor.zhshop.util.AuthManager

internal suspend fun CommunityRepository.postReplyResult(
    authManager: AuthManager,
    content: String,
    parentId: String?,
    reviewId: String
): Result<Unit> {
    return try {
        val token = authManager.accessToken ?: return Result.failure(Exception("未登录"))
        // A null parentId goes into the request as is, while reviewId is passed to the call
        // separately.
        val request = PostReplyRequest(content, parentId)
        val response = api.postReply("Bearer $token", reviewId, request)

        // Only the status is checked, so any 2xx is success and the body is ignored.
        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            Result.failure(Exception("发布回复失败: ${response.code()}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
