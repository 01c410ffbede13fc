package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.api.CommunityApiService
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.model.ForumBoard
import com.eltetor.zhshop.data.model.ForumCreatePostRequest
import com.eltetor.zhshop.data.model.ForumCreateReplyRequest
import com.eltetor.zhshop.data.model.ForumPost
import com.eltetor.zhshop.data.model.ForumReply
import com.eltetor.zhshop.data.model.LikeStatusResponse
import com.eltetor.zhshop.data.model.ListData

/**
 * 论坛数据仓库：板块、帖子、回复与点赞。论坛不要求登录，发帖署名由调用方给出，点赞以设备指纹区分。
 */
object ForumRepository {

    /**
     * This is read on every access rather than kept, so it always uses the instance RetrofitClient
     * currently holds.
     */
    private val api: CommunityApiService get() = RetrofitClient.communityApiService

    suspend fun getBoards(): Result<List<ForumBoard>> =
        apiResult("获取板块失败") { api.getForumBoards() }

    /** sort: latest / hot / reply */
    suspend fun getPosts(boardId: String? = null, sort: String? = null): Result<ListData<ForumPost>> =
        apiResult("获取帖子失败") { api.getForumPosts(boardId, sort) }

    suspend fun getPostDetail(postId: String): Result<ForumPost> =
        apiResult("获取帖子详情失败") { api.getForumPost(postId) }

    suspend fun getReplies(postId: String): Result<ListData<ForumReply>> =
        apiResult("获取回复失败") { api.getForumReplies(postId) }

    /**
     * Posting and replying check only the HTTP status, so a 2xx body carrying a nonzero code still
     * counts as success.
     */
    suspend fun createPost(request: ForumCreatePostRequest): Result<Unit> =
        statusResult("发帖失败") { api.createForumPost(request) }

    suspend fun createReply(postId: String, request: ForumCreateReplyRequest): Result<Unit> =
        statusResult("回复失败") { api.createForumReply(postId, request) }

    /**
     * The liked flag and count come from the server response, not from a local toggle. Post and
     * reply likes fail with the same text.
     */
    suspend fun likePost(postId: String, fingerprint: String): Result<LikeStatusResponse> =
        apiResult("点赞失败") { api.likeForumPost(postId, mapOf("fingerprint" to fingerprint)) }

    suspend fun likeReply(replyId: String, fingerprint: String): Result<LikeStatusResponse> =
        apiResult("点赞失败") { api.likeForumReply(replyId, mapOf("fingerprint" to fingerprint)) }
}
