package com.eltetor.zhshop.data.api

import com.eltetor.zhshop.data.model.ApiResponse
import com.eltetor.zhshop.data.model.CollectionDetailResponse
import com.eltetor.zhshop.data.model.CollectionListData
import com.eltetor.zhshop.data.model.EditReplyRequest
import com.eltetor.zhshop.data.model.FeedListData
import com.eltetor.zhshop.data.model.FollowListData
import com.eltetor.zhshop.data.model.ForumBoard
import com.eltetor.zhshop.data.model.ForumCreatePostRequest
import com.eltetor.zhshop.data.model.ForumCreateReplyRequest
import com.eltetor.zhshop.data.model.ForumPost
import com.eltetor.zhshop.data.model.ForumReply
import com.eltetor.zhshop.data.model.Friend
import com.eltetor.zhshop.data.model.HandleFriendRequest
import com.eltetor.zhshop.data.model.LikeListData
import com.eltetor.zhshop.data.model.LikeStatusResponse
import com.eltetor.zhshop.data.model.ListData
import com.eltetor.zhshop.data.model.ActivityListData
import com.eltetor.zhshop.data.model.NotificationListResponse
import com.eltetor.zhshop.data.model.NotificationUpdateRequest
import com.eltetor.zhshop.data.model.NotificationUpdateResponse
import com.eltetor.zhshop.data.model.PostReplyRequest
import com.eltetor.zhshop.data.model.ReplyListData
import com.eltetor.zhshop.data.model.SetVisibilityRequest
import com.eltetor.zhshop.data.model.UserListData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 社区接口（社交、收藏夹、论坛、好友、通知），路径相对 zhshop-api 根。
 * 需要登录的接口由调用方传入完整的 "Bearer <token>"；只看状态码的写操作返回 Response<Unit>。
 */
interface CommunityApiService {

    // ===== 社交 =====

    @GET("social/users")
    suspend fun getUsers(
        @Header("Authorization") token: String,
        @Query("keyword") keyword: String?,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?
    ): Response<ApiResponse<UserListData>>

    /**
     * The follower and following lists send no Authorization header.
     */
    @GET("social/users/{id}/followers")
    suspend fun getFollowers(
        @Path("id") userId: String,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?
    ): Response<ApiResponse<FollowListData>>

    @GET("social/users/{id}/following")
    suspend fun getFollowing(
        @Path("id") userId: String,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?
    ): Response<ApiResponse<FollowListData>>

    /**
     * Follow and unfollow share one path and differ only by HTTP method. Both report only a status
     * code.
     */
    @POST("social/users/{id}/follow")
    suspend fun followUser(@Header("Authorization") token: String, @Path("id") userId: String): Response<Unit>

    @DELETE("social/users/{id}/follow")
    suspend fun unfollowUser(@Header("Authorization") token: String, @Path("id") userId: String): Response<Unit>

    @GET("social/users/{id}/activities")
    suspend fun getUserActivities(
        @Path("id") userId: String,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?
    ): Response<ApiResponse<ActivityListData>>

    /**
     * The feed uses the fixed segment "me" and identifies the user only through the token.
     */
    @GET("social/users/me/feed")
    suspend fun getMyFeed(
        @Header("Authorization") token: String,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?
    ): Response<ApiResponse<FeedListData>>

    @GET("social/reviews/{id}/likes")
    suspend fun getReviewLikes(
        @Path("id") reviewId: String,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?
    ): Response<ApiResponse<LikeListData>>

    /**
     * Like and unlike share one path and differ only by method, the same pattern as follow.
     */
    @POST("social/reviews/{id}/like")
    suspend fun likeReview(@Header("Authorization") token: String, @Path("id") reviewId: String): Response<Unit>

    @DELETE("social/reviews/{id}/like")
    suspend fun unlikeReview(@Header("Authorization") token: String, @Path("id") reviewId: String): Response<Unit>

    @GET("social/reviews/{id}/replies")
    suspend fun getReviewReplies(
        @Path("id") reviewId: String,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?
    ): Response<ApiResponse<ReplyListData>>

    /**
     * Replies are created under a review id but edited and deleted under their own reply id.
     */
    @POST("social/reviews/{id}/replies")
    suspend fun postReply(
        @Header("Authorization") token: String,
        @Path("id") reviewId: String,
        @Body request: PostReplyRequest
    ): Response<Unit>

    @PUT("social/reviews/replies/{id}")
    suspend fun editReply(
        @Header("Authorization") token: String,
        @Path("id") replyId: String,
        @Body request: EditReplyRequest
    ): Response<Unit>

    @DELETE("social/reviews/replies/{id}")
    suspend fun deleteReply(@Header("Authorization") token: String, @Path("id") replyId: String): Response<Unit>

    // ===== 收藏夹 =====

    @GET("social/collections")
    suspend fun getCollections(
        @Query("keyword") keyword: String?,
        @Query("sort") sort: String?,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?
    ): Response<ApiResponse<CollectionListData>>

    /**
     * Collection detail takes no token, unlike the visibility and subscribe writes.
     */
    @GET("social/collections/{id}")
    suspend fun getCollectionDetail(@Path("id") collectionId: String): Response<ApiResponse<CollectionDetailResponse>>

    @PUT("social/collections/{id}/visibility")
    suspend fun setCollectionVisibility(
        @Header("Authorization") token: String,
        @Path("id") collectionId: String,
        @Body request: SetVisibilityRequest
    ): Response<Unit>

    @POST("social/collections/{id}/subscribe")
    suspend fun subscribeCollection(@Header("Authorization") token: String, @Path("id") collectionId: String): Response<Unit>

    @DELETE("social/collections/{id}/subscribe")
    suspend fun unsubscribeCollection(@Header("Authorization") token: String, @Path("id") collectionId: String): Response<Unit>

    // ===== 论坛 =====

    @GET("forum/boards")
    suspend fun getForumBoards(): Response<ApiResponse<List<ForumBoard>>>

    /**
     * There are no paging parameters here. Retrofit leaves a null board_id or sort out of the
     * query.
     */
    @GET("forum/posts")
    suspend fun getForumPosts(
        @Query("board_id") boardId: String?,
        @Query("sort") sort: String?
    ): Response<ApiResponse<ListData<ForumPost>>>

    @GET("forum/posts/{id}")
    suspend fun getForumPost(@Path("id") postId: String): Response<ApiResponse<ForumPost>>

    @GET("forum/posts/{id}/replies")
    suspend fun getForumReplies(@Path("id") postId: String): Response<ApiResponse<ListData<ForumReply>>>

    /**
     * Forum posts and replies are sent without an Authorization header.
     */
    @POST("forum/posts")
    suspend fun createForumPost(@Body request: ForumCreatePostRequest): Response<Unit>

    @POST("forum/posts/{id}/replies")
    suspend fun createForumReply(@Path("id") postId: String, @Body request: ForumCreateReplyRequest): Response<Unit>

    /** 点赞以设备指纹区分，再次点赞即取消 */
    @POST("forum/posts/{id}/like")
    suspend fun likeForumPost(@Path("id") postId: String, @Body body: Map<String, String>): Response<ApiResponse<LikeStatusResponse>>

    /**
     * Same toggle as likeForumPost. The response carries the resulting like state rather than just
     * a status.
     */
    @POST("forum/replies/{id}/like")
    suspend fun likeForumReply(@Path("id") replyId: String, @Body body: Map<String, String>): Response<ApiResponse<LikeStatusResponse>>

    // ===== 好友 =====

    @GET("friends")
    suspend fun getFriends(
        @Header("Authorization") token: String,
        @Query("status") status: String?
    ): Response<ApiResponse<ListData<Friend>>>

    @POST("friends/{id}/handle")
    suspend fun handleFriendRequest(
        @Header("Authorization") token: String,
        @Path("id") friendshipId: String,
        @Body request: HandleFriendRequest
    ): Response<Unit>

    @DELETE("friends/{id}")
    suspend fun deleteFriend(@Header("Authorization") token: String, @Path("id") friendshipId: String): Response<Unit>

    // ===== 通知 =====

    @GET("notifications")
    suspend fun getNotifications(
        @Header("Authorization") token: String,
        @Query("status") status: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Response<ApiResponse<NotificationListResponse>>

    /**
     * Unlike the other writes, this PATCH returns a parsed body. getNotifications above takes
     * non-null parameters, so status, page and page_size are always sent.
     */
    @PATCH("notifications/{id}")
    suspend fun updateNotification(
        @Header("Authorization") token: String,
        @Path("id") notificationId: String,
        @Body request: NotificationUpdateRequest
    ): Response<ApiResponse<NotificationUpdateResponse>>

    @DELETE("notifications/{id}")
    suspend fun deleteNotification(@Header("Authorization") token: String, @Path("id") notificationId: String): Response<Unit>

    /**
     * This POST sends no body and marks every notification read in one call.
     */
    @POST("notifications/read-all")
    suspend fun markAllNotificationsRead(@Header("Authorization") token: String): Response<Unit>
}
