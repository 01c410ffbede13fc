/*
 * Loads one page of a user's followers without a token and returns the envelope's data on success.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.model.FollowListData

internal suspend fun getFollowersResult(userId: String, page: Int?, pageSize: Int?): Result<FollowListData> {
    return try {
        val response = CommunityRepository.api.getFollowers(userId, page, pageSize)
        if (response.isSuccessful) {
            val result = response.body()
            // Code 0 marks success. Any other code, or a missing body or data, fails even though
            // the HTTP request succeeded.
            if (result != null && result.code == 0 && result.data != null) {
                Result.success(result.data)
            } else Result.failure(Exception(result?.message ?: "获取粉丝列表失败"))
        } else Result.failure(Exception("获取粉丝列表失败: ${response.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
