/*
 * Follows a user for the signed-in account. A missing token, a non-2xx status or any thrown
 * exception all produce a failed Result.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.util.AuthManager

internal suspend fun followUserResult(authManager: AuthManager, userId: String): Result<Unit> {
    return try {
        val token = authManager.accessToken
        if (token == null) {
            return Result.failure(Exception("未登录"))
        }
        val response = CommunityRepository.api.followUser("Bearer $token", userId)
        if (response.isSuccessful) Result.success(Unit)
        else Result.failure(Exception("关注失败: ${response.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
