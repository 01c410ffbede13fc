/*
 * Fetches one page of users, optionally filtered by keyword, and reports the outcome as a Result.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.model.UserListData
import com.eltetor.zhshop.util.AuthManager

internal suspend fun CommunityRepository.getUsersResult(
    authManager: AuthManager,
    keyword: String?,
    page: Int?,
    pageSize: Int?
): Result<UserListData> {
    return try {
        // Without an access token it fails at once and sends no request.
        val token = authManager.accessToken ?: return Result.failure(Exception("未登录"))
        val response = api.getUsers("Bearer $token", keyword, page, pageSize)
        if (response.isSuccessful) {
            val data = response.body()?.data
            // A 2xx status is not enough: the body's code must also be 0 and its data non-null,
            // else the body's message or a fixed text becomes the error.
            if (response.body()?.code == 0 && data != null) {
                Result.success(data)
            } else {
                Result.failure(Exception(response.body()?.message ?: "获取用户列表失败"))
            }
        } else {
            Result.failure(Exception("获取用户列表失败: ${response.code()}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
