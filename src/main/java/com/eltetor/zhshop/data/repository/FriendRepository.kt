package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.api.CommunityApiService
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.model.Friend
import com.eltetor.zhshop.data.model.HandleFriendRequest
import com.eltetor.zhshop.data.model.ListData
import com.eltetor.zhshop.util.AuthManager

/**
 * 好友数据仓库：好友/请求/黑名单列表、处理请求、删除关系，均需登录。
 */
object FriendRepository {

    private val api: CommunityApiService get() = RetrofitClient.communityApiService

    /** status: accepted / pending / blocked */
    suspend fun getFriends(authManager: AuthManager, status: String? = null): Result<ListData<Friend>> =
        authManager.withBearer { auth -> apiResult("获取好友列表失败") { api.getFriends(auth, status) } }

    /**
     * Without a token this fails with 未登录 and sends nothing. Handling and deleting check only the
     * HTTP status, unlike getFriends.
     */
    suspend fun handleFriendRequest(authManager: AuthManager, friendshipId: String, request: HandleFriendRequest): Result<Unit> =
        authManager.withBearer { auth -> statusResult("处理好友请求失败") { api.handleFriendRequest(auth, friendshipId, request) } }

    suspend fun deleteFriend(authManager: AuthManager, friendshipId: String): Result<Unit> =
        authManager.withBearer { auth -> statusResult("删除失败") { api.deleteFriend(auth, friendshipId) } }
}
