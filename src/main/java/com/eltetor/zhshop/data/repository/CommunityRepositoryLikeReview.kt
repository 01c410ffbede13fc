/*
 * Likes one review using the stored access token and reports the outcome as a Result.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.util.AuthManager

internal suspend fun CommunityRepository.likeReviewResult(authManager: AuthManager, reviewId: String): Result<Unit> {
    return try {
        val token = authManager.accessToken ?: return Result.failure(Exception("未登录"))
        val response = api.likeReview("Bearer $token", reviewId)

        // Any 2xx status counts as success; the response body is never read.
        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            Result.failure(Exception("点赞失败: ${response.code()}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
