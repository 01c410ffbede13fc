/*
 * Wraps the community endpoints of CommunityApiService as suspend functions that each switch to
 * Dispatchers.IO before calling the network layer and hand back a Result to the caller. Some
 * methods make the call inline, passing a failure text to apiResult for typed payloads or to
 * statusResult for Unit outcomes. Others delegate to a matching *Result helper with the same
 * inputs. Calls that need a signed-in user take an AuthManager and run inside withBearer, whose
 * lambda receives the auth value sent to the API. Paging and filter arguments default to null and
 * are forwarded unchanged.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.api.CommunityApiService
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.model.ActivityListData
import com.eltetor.zhshop.data.model.CollectionDetailResponse
import com.eltetor.zhshop.data.model.CollectionListData
import com.eltetor.zhshop.data.model.FeedListData
import com.eltetor.zhshop.data.model.FollowListData
import com.eltetor.zhshop.data.model.LikeListData
import com.eltetor.zhshop.data.model.ReplyListData
import com.eltetor.zhshop.data.model.UserListData
import com.eltetor.zhshop.util.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 社区数据仓库，所有请求在 IO 线程执行
 */
object CommunityRepository {

    /**
     * Read once when the object is first accessed and then shared by all methods; internal, so
     * other code in the same module can use the same client.
     */
    internal val api: CommunityApiService = RetrofitClient.communityApiService

    // ===== 社交互动 =====

    /** 搜索用户列表 */
    suspend fun getUsers(
        authManager: AuthManager,
        keyword: String? = null,
        page: Int? = null,
        pageSize: Int? = null
    ): Result<UserListData> = withContext(Dispatchers.IO) {
        // Keyword, page and pageSize are passed through as given, including nulls.
        getUsersResult(authManager, keyword, page, pageSize)
    }

    /** 获取关注该用户的粉丝列表 */
    suspend fun getFollowers(
        userId: String,
        page: Int? = null,
        pageSize: Int? = null
    ): Result<FollowListData> = withContext(Dispatchers.IO) {
        getFollowersResult(userId, page, pageSize)
    }

    /** 获取该用户关注的列表 */
    suspend fun getFollowing(
        userId: String,
        page: Int? = null,
        pageSize: Int? = null
    ): Result<FollowListData> = withContext(Dispatchers.IO) {
        // Only userId and paging go to the API, so no AuthManager is needed for this read.
        apiResult("获取关注列表失败") { api.getFollowing(userId, page, pageSize) }
    }

    /** 关注用户 */
    suspend fun followUser(authManager: AuthManager, userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        followUserResult(authManager, userId)
    }

    /** 取消关注用户 */
    suspend fun unfollowUser(authManager: AuthManager, userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // The auth value exists only inside the withBearer lambda; statusResult yields
        // Result<Unit>, so no response body reaches the caller.
        authManager.withBearer { auth -> statusResult("取消关注失败") { api.unfollowUser(auth, userId) } }
    }

    /** 获取用户活动时间表 */
    suspend fun getUserActivities(
        userId: String,
        page: Int? = null,
        pageSize: Int? = null
    ): Result<ActivityListData> = withContext(Dispatchers.IO) {
        apiResult("获取用户动态失败") { api.getUserActivities(userId, page, pageSize) }
    }

    // ===== 信息流 =====

    /** 获取关注用户的活动动态（信息流） */
    suspend fun getMyFeed(
        authManager: AuthManager,
        page: Int? = null,
        pageSize: Int? = null
    ): Result<FeedListData> = withContext(Dispatchers.IO) {
        // Takes no user id, so the call depends only on the bearer value and paging, unlike
        // getUserActivities, which names the user explicitly.
        authManager.withBearer { auth -> apiResult("获取动态失败") { api.getMyFeed(auth, page, pageSize) } }
    }

    // ===== 交互 =====

    /** 获取评价的点赞列表 */
    suspend fun getReviewLikes(
        reviewId: String,
        page: Int? = null,
        pageSize: Int? = null
    ): Result<LikeListData> = withContext(Dispatchers.IO) {
        apiResult("获取点赞列表失败") { api.getReviewLikes(reviewId, page, pageSize) }
    }

    /** 点赞评价 */
    suspend fun likeReview(authManager: AuthManager, reviewId: String): Result<Unit> = withContext(Dispatchers.IO) {
        likeReviewResult(authManager, reviewId)
    }

    /** 取消点赞 */
    suspend fun unlikeReview(authManager: AuthManager, reviewId: String): Result<Unit> = withContext(Dispatchers.IO) {
        authManager.withBearer { auth -> statusResult("取消点赞失败") { api.unlikeReview(auth, reviewId) } }
    }

    /** 获取评价的回复列表 */
    suspend fun getReviewReplies(
        reviewId: String,
        page: Int? = null,
        pageSize: Int? = null
    ): Result<ReplyListData> = withContext(Dispatchers.IO) {
        apiResult("获取回复列表失败") { api.getReviewReplies(reviewId, page, pageSize) }
    }

    /** 发表回复 */
    suspend fun postReply(
        authManager: AuthManager,
        reviewId: String,
        content: String,
        parentReplyId: String? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Arguments go to postReplyResult in the order content, parentReplyId, reviewId, not the
        // order postReply declares, and a null parentReplyId is forwarded as is. Keep these
        // positions aligned with the helper when changing either signature.
        postReplyResult(authManager, content, parentReplyId, reviewId)
    }

    /** 编辑回复 */
    suspend fun editReply(authManager: AuthManager, replyId: String, content: String): Result<Unit> = withContext(Dispatchers.IO) {
        // As with postReply, content comes before replyId here, the reverse of the order editReply
        // declares.
        editReplyResult(authManager, content, replyId)
    }

    /** 删除回复 */
    suspend fun deleteReply(authManager: AuthManager, replyId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteReplyResult(authManager, replyId)
    }

    // ===== 收藏 =====

    /** 浏览收藏列表 */
    suspend fun getCollections(
        keyword: String? = null,
        sort: String? = null,
        page: Int? = null,
        pageSize: Int? = null
    ): Result<CollectionListData> = withContext(Dispatchers.IO) {
        // No AuthManager is involved: browsing uses only the keyword, sort and paging values.
        getCollectionsResult(keyword, sort, page, pageSize)
    }

    /** 浏览收藏详情 */
    suspend fun getCollectionDetail(collectionId: String): Result<CollectionDetailResponse> = withContext(Dispatchers.IO) {
        getCollectionDetailResult(collectionId)
    }

    /** 设置收藏可见性 */
    suspend fun setCollectionVisibility(authManager: AuthManager, collectionId: String, isPublic: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        // isPublic is forwarded as given, so both true and false go through the same helper.
        setCollectionVisibilityResult(authManager, collectionId, isPublic)
    }

    /** 订阅收藏 */
    suspend fun subscribeCollection(authManager: AuthManager, collectionId: String): Result<Unit> = withContext(Dispatchers.IO) {
        subscribeCollectionResult(authManager, collectionId)
    }

    /** 取消订阅收藏 */
    suspend fun unsubscribeCollection(authManager: AuthManager, collectionId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Unsubscribing is done inline with statusResult, while subscribing goes through
        // subscribeCollectionResult, so a change to one path does not carry over to the other.
        authManager.withBearer { auth -> statusResult("取消订阅失败") { api.unsubscribeCollection(auth, collectionId) } }
    }
}
