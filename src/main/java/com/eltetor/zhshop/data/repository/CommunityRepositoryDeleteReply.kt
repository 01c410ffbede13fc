/*
 * Deletes a reply for the signed-in user and reports every caught exception as a failed Result
 * rather than throwing it.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.util.AuthManager

internal suspend fun deleteReplyResult(authManager: AuthManager, replyId: String): Result<Unit> {
    return try {
        val token = authManager.accessToken
        // When there is no token, no request is sent, and the early return still yields a failure.
        if (token == null) {
            return Result.failure(Exception("未登录"))
        }
        val response = CommunityRepository.api.deleteReply("Bearer $token", replyId)
        if (response.isSuccessful) Result.success(Unit)
        else Result.failure(Exception("删除回复失败: ${response.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
