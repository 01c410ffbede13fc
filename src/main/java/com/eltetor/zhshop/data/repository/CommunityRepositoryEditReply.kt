/*
 * Sends new content for one reply, with the stored token as a Bearer header. A non-2xx response
 * becomes a failure carrying the HTTP status code.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.model.EditReplyRequest
import com.eltetor.zhshop.util.AuthManager

internal suspend fun editReplyResult(authManager: AuthManager, content: String, replyId: String): Result<Unit> {
    return try {
        val token = authManager.accessToken
        if (token == null) {
            return Result.failure(Exception("未登录"))
        }
        val response = CommunityRepository.api.editReply("Bearer $token", replyId, EditReplyRequest(content))
        if (response.isSuccessful) Result.success(Unit)
        else Result.failure(Exception("编辑回复失败: ${response.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
