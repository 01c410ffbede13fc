/*
 * Loads a page of collections and passes each nullable query argument to the api call unchanged.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.model.CollectionListData

internal suspend fun getCollectionsResult(keyword: String?, sort: String?, page: Int?, pageSize: Int?): Result<CollectionListData> {
    return try {
        val response = CommunityRepository.api.getCollections(keyword, sort, page, pageSize)
        if (response.isSuccessful) {
            val result = response.body()
            if (result != null && result.code == 0 && result.data != null) {
                Result.success(result.data)
            } else Result.failure(Exception(result?.message ?: "获取收藏夹列表失败"))
        } else Result.failure(Exception("获取收藏夹列表失败: ${response.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
