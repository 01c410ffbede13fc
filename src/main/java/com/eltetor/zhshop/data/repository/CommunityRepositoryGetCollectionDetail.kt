/*
 * Fetches one collection's detail without a token and unwraps the response envelope into its data.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.model.CollectionDetailResponse

internal suspend fun getCollectionDetailResult(collectionId: String): Result<CollectionDetailResponse> {
    return try {
        val response = CommunityRepository.api.getCollectionDetail(collectionId)
        if (response.isSuccessful) {
            val result = response.body()
            // Success needs a body with code 0 and non-null data. Otherwise the body's message
            // becomes the error, or a fixed text when there is none.
            if (result != null && result.code == 0 && result.data != null) {
                Result.success(result.data)
            } else Result.failure(Exception(result?.message ?: "获取收藏夹详情失败"))
        } else Result.failure(Exception("获取收藏夹详情失败: ${response.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
