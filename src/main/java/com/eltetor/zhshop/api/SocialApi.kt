/*
 * Wraps the app's social HTTP endpoints (user profiles and search, follows, activity feeds, review
 * likes and replies, and collections) as asynchronous calls that report back through a Result
 * callback. Each public method builds an OkHttp request against the shared base URL, enqueues it
 * on the client from NetworkClient, and passes the response to parseResponse, which reads the body
 * once and turns it into a typed value or a failure. Except for an empty profile id, which is
 * answered at once on the caller's thread, callbacks run on OkHttp's dispatcher thread, not the
 * main thread. The profile lookup is the one path with extra logic: a failed call falls back to a
 * user search, and failures there end in a minimal profile rather than an error.
 */
package com.eltetor.zhshop.api

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.CollectionSubscribeResultData
import com.eltetor.zhshop.model.CollectionVisibilityResultData
import com.eltetor.zhshop.model.FeedListResponse
import com.eltetor.zhshop.model.FollowResultData
import com.eltetor.zhshop.model.FollowerListResponse
import com.eltetor.zhshop.model.FollowingListResponse
import com.eltetor.zhshop.model.ReviewLikeListResponse
import com.eltetor.zhshop.model.ReviewLikeResultData
import com.eltetor.zhshop.model.ReviewReplyListResponse
import com.eltetor.zhshop.model.ReviewReplyResultData
import com.eltetor.zhshop.model.SimpleActionResponse
import com.eltetor.zhshop.model.SocialCollectionDetail
import com.eltetor.zhshop.model.SocialCollectionListResponse
import com.eltetor.zhshop.model.SocialUserListResponse
import com.eltetor.zhshop.model.UserActivityListResponse
import com.eltetor.zhshop.model.UserPublicProfile

import java.io.IOException
import java.lang.reflect.Type
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object SocialApi {

    /**
     * Read once, when the object is first used; every URL below is this value followed by an
     * absolute path such as "/social/users".
     */
    private val FUNCTIONS_BASE_URL = NetworkClient.BASE_URL

    /**
     * One Gson instance serves both request encoding and response parsing; Gson instances hold no
     * per-call state, so the concurrent OkHttp callbacks can share it.
     */
    internal val gson = Gson()
    /**
     * Also used for the empty POST bodies below, because OkHttp rejects a POST built without a
     * request body.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Resolves a user's public profile, trying the profile endpoint first and the search fallback
     * second, so callers receive a success result on network, HTTP and parse failures.
     */
    fun getUserPublicProfile(context: Context, userId: String, callback: (Result<UserPublicProfile>) -> Unit) {
        // The trimmed id is used both in the URL and in the fallback, so " u1 " and "u1" request
        // the same profile.
        val normalizedUserId = userId.trim()
        // A blank id makes no network call; the callback fires synchronously with a placeholder
        // profile that has an empty id.
        if (normalizedUserId.isEmpty()) {
            callback(
                Result.success(
                    UserPublicProfile(
                        userId = "",
                        username = "用户",
                        role = "user",
                    ),
                )
            )
            return
        }
        // The bearer header is attached only when a non-blank token is stored; otherwise the
        // request goes out without an Authorization header from this builder.
        val token = AuthManager(context).getAccessToken()
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/users/$normalizedUserId")
            .get()
            .apply {
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A transport error such as no connection or a timeout does not surface as a
                // failure; the search fallback decides the result instead.
                fallbackSocialUser(context, normalizedUserId, callback)
            }

            override fun onResponse(call: Call, response: Response) {
                // Non-2xx codes and unparsable bodies also fall through to the search, so the
                // caller only ever sees the profile or the fallback's result.
                parseResponse<UserPublicProfile>(response, object : TypeToken<ApiResponse<UserPublicProfile>>() {}.type) { result ->
                    result.onSuccess { callback(Result.success(it)) }
                        .onFailure { fallbackSocialUser(context, normalizedUserId, callback) }
                }
            }
        })
    }

    // Looks the user up through the user search when the profile endpoint can't be used
    internal fun fallbackSocialUser(context: Context, userId: String, callback: (Result<UserPublicProfile>) -> Unit) {
        // Reads the stored token, user id and cached username together; all three shape the
        // request and the result.
        val authManager = AuthManager(context)
        val token = authManager.getAccessToken()
        val isCurrentUser = authManager.getUserId() == userId
        // The cached name is offered only when the looked-up id is the signed-in user's own id;
        // for user "u1" signed in as "u1" with cached "Ann" this gives "Ann", for anyone else it
        // gives an empty string.
        val fallbackUsername = (if (isCurrentUser) authManager.getCachedUsername() else null)?.takeIf { it.isNotBlank() } ?: ""
        // The id becomes the search keyword; if encoding throws, the raw id is sent as is.
        val encodedKeyword = runCatching { URLEncoder.encode(userId, "UTF-8") }.getOrDefault(userId)
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/users?keyword=$encodedKeyword")
            .get()
            .apply {
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Even when the search cannot be reached, the callback gets a success holding only
                // the id and the fallback name, never a failure.
                callback(Result.success(UserPublicProfile(userId = userId, username = fallbackUsername)))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<SocialUserListResponse>(response, object : TypeToken<ApiResponse<SocialUserListResponse>>() {}.type) { result ->
                    result.onSuccess { listResponse ->
                        val match = listResponse.items.firstOrNull { it.userId == userId }
                        if (match != null) {
                            // Copies the search item into a profile; the search item has no
                            // deleted flag, so isDeleted is left null, and the fallback name
                            // travels along in its own field.
                            callback(Result.success(UserPublicProfile(
                                userId = match.userId,
                                username = match.username,
                                avatarUrl = match.avatarUrl,
                                bio = match.bio,
                                role = match.role,
                                createdAt = match.createdAt,
                                followerCount = match.followerCount,
                                followingCount = match.followingCount,
                                isFollowing = match.isFollowing,
                                isMutual = match.isMutual,
                                isDeleted = null,
                                fallbackUsername = fallbackUsername,
                            )))
                        } else {
                            // No exact match among the results yields the same minimal profile as
                            // the failure paths.
                            callback(Result.success(UserPublicProfile(userId = userId, username = fallbackUsername)))
                        }
                    }.onFailure { callback(Result.success(UserPublicProfile(userId = userId, username = fallbackUsername))) }
                }
            }
        })
    }

    /**
     * Searches or pages through users; page and pageSize go into the query string exactly as
     * given.
     */
    fun getUsers(
        context: Context,
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        callback: (Result<SocialUserListResponse>) -> Unit,
    ) {
        // Paging parameters are always sent; the keyword is appended last and only when present.
        val query = mutableListOf("page=$page", "page_size=$pageSize")
        // A null, empty or whitespace-only keyword is left out, so the request lists users without
        // a filter.
        if (!keyword.isNullOrBlank()) {
            // URLEncoder uses form encoding, so "a b" becomes "a+b" and the URL ends with
            // "page=1&page_size=20&keyword=a+b"; if encoding throws, the raw keyword is used.
            val encoded = runCatching { URLEncoder.encode(keyword, "UTF-8") }
            query += "keyword=${encoded.getOrDefault(keyword)}"
        }
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/users?${query.joinToString("&")}")
            .get()
            .build()

        // Unlike the profile lookups, this builder adds no Authorization header.
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport errors are passed to the caller unchanged as a failed Result.
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<SocialUserListResponse>(response, object : TypeToken<ApiResponse<SocialUserListResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * The user id is placed into the path as given, with no trimming or encoding.
     */
    fun getUserFollowers(
        context: Context,
        userId: String,
        page: Int = 1,
        pageSize: Int = 20,
        callback: (Result<FollowerListResponse>) -> Unit,
    ) {
        // Page and size go straight into the query, for example page 2 with size 20 gives
        // "followers?page=2&page_size=20".
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/users/$userId/followers?page=$page&page_size=$pageSize")
            .get()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<FollowerListResponse>(response, object : TypeToken<ApiResponse<FollowerListResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Same shape as the followers call but on the "following" path, returning the accounts this
     * user follows.
     */
    fun getUserFollowing(
        context: Context,
        userId: String,
        page: Int = 1,
        pageSize: Int = 20,
        callback: (Result<FollowingListResponse>) -> Unit,
    ) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/users/$userId/following?page=$page&page_size=$pageSize")
            .get()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<FollowingListResponse>(response, object : TypeToken<ApiResponse<FollowingListResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Follows the given user; the path is shared with unfollowUser, and only the HTTP method picks
     * the action.
     */
    fun followUser(context: Context, userId: String, callback: (Result<FollowResultData>) -> Unit) {
        // POST with an empty JSON body: the user id in the path is the only input.
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/users/$userId/follow")
            .post("".toRequestBody(JSON_MEDIA_TYPE))
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<FollowResultData>(response, object : TypeToken<ApiResponse<FollowResultData>>() {}.type, callback)
            }
        })
    }

    /**
     * Removes the follow through a DELETE on the same path that followUser posts to.
     */
    fun unfollowUser(context: Context, userId: String, callback: (Result<SimpleActionResponse>) -> Unit) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/users/$userId/follow")
            .delete()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<SimpleActionResponse>(response, object : TypeToken<ApiResponse<SimpleActionResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Pages through one user's activity list; the id is inserted into the path unchanged.
     */
    fun getUserActivities(
        context: Context,
        userId: String,
        page: Int = 1,
        pageSize: Int = 20,
        callback: (Result<UserActivityListResponse>) -> Unit,
    ) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/users/$userId/activities?page=$page&page_size=$pageSize")
            .get()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<UserActivityListResponse>(response, object : TypeToken<ApiResponse<UserActivityListResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * The fixed "me" segment takes the place of a user id, so which feed comes back is decided by
     * the request alone and not by any argument here.
     */
    fun getMyFeed(context: Context, page: Int = 1, pageSize: Int = 20, callback: (Result<FeedListResponse>) -> Unit) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/users/me/feed?page=$page&page_size=$pageSize")
            .get()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<FeedListResponse>(response, object : TypeToken<ApiResponse<FeedListResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Lists the likes on a review, paged like the other list calls.
     */
    fun getReviewLikes(
        context: Context,
        reviewId: String,
        page: Int = 1,
        pageSize: Int = 20,
        callback: (Result<ReviewLikeListResponse>) -> Unit,
    ) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/reviews/$reviewId/likes?page=$page&page_size=$pageSize")
            .get()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<ReviewLikeListResponse>(response, object : TypeToken<ApiResponse<ReviewLikeListResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Likes a review with an empty POST; unlikeReview sends DELETE to this same URL.
     */
    fun likeReview(context: Context, reviewId: String, callback: (Result<ReviewLikeResultData>) -> Unit) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/reviews/$reviewId/like")
            .post("".toRequestBody(JSON_MEDIA_TYPE))
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<ReviewLikeResultData>(response, object : TypeToken<ApiResponse<ReviewLikeResultData>>() {}.type, callback)
            }
        })
    }

    /**
     * Reverses likeReview through a DELETE on the same "like" path.
     */
    fun unlikeReview(context: Context, reviewId: String, callback: (Result<SimpleActionResponse>) -> Unit) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/reviews/$reviewId/like")
            .delete()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<SimpleActionResponse>(response, object : TypeToken<ApiResponse<SimpleActionResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Pages through the replies under one review.
     */
    fun getReviewReplies(
        context: Context,
        reviewId: String,
        page: Int = 1,
        pageSize: Int = 20,
        callback: (Result<ReviewReplyListResponse>) -> Unit,
    ) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/reviews/$reviewId/replies?page=$page&page_size=$pageSize")
            .get()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<ReviewReplyListResponse>(response, object : TypeToken<ApiResponse<ReviewReplyListResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Posts a reply to a review; with a parent reply id it is sent as a reply to that reply.
     */
    fun createReviewReply(
        context: Context,
        reviewId: String,
        content: String,
        parentReplyId: String? = null,
        callback: (Result<ReviewReplyResultData>) -> Unit,
    ) {
        // The map is serialized by Gson into the JSON body.
        val body = mutableMapOf("content" to content)
        // A null or blank parent id is dropped, so parentReplyId "" sends {"content":"hi"} and
        // "r9" sends {"content":"hi","parent_reply_id":"r9"}.
        if (!parentReplyId.isNullOrBlank()) {
            body["parent_reply_id"] = parentReplyId
        }
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/reviews/$reviewId/replies")
            .post(gson.toJson(body).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<ReviewReplyResultData>(response, object : TypeToken<ApiResponse<ReviewReplyResultData>>() {}.type, callback)
            }
        })
    }

    /**
     * Edits a reply's text; unlike creation, the path is keyed by the reply id alone, not the
     * review id.
     */
    fun updateReviewReply(
        context: Context,
        replyId: String,
        content: String,
        callback: (Result<ReviewReplyResultData>) -> Unit,
    ) {
        // PUT body holds only the new content, for example {"content":"edited"}.
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/reviews/replies/$replyId")
            .put(gson.toJson(mapOf("content" to content)).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<ReviewReplyResultData>(response, object : TypeToken<ApiResponse<ReviewReplyResultData>>() {}.type, callback)
            }
        })
    }

    /**
     * Deletes a reply by its id on the same path updateReviewReply writes to.
     */
    fun deleteReviewReply(context: Context, replyId: String, callback: (Result<SimpleActionResponse>) -> Unit) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/reviews/replies/$replyId")
            .delete()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<SimpleActionResponse>(response, object : TypeToken<ApiResponse<SimpleActionResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Lists collections; sort defaults to "hot" and is always sent, before the paging parameters.
     */
    fun getCollections(
        context: Context,
        keyword: String? = null,
        sort: String = "hot",
        page: Int = 1,
        pageSize: Int = 20,
        callback: (Result<SocialCollectionListResponse>) -> Unit,
    ) {
        // Query order is sort, page, page_size, then keyword when present, for example
        // "sort=hot&page=1&page_size=20&keyword=tea".
        val query = mutableListOf("sort=$sort", "page=$page", "page_size=$pageSize")
        if (!keyword.isNullOrBlank()) {
            // Same form encoding and raw-keyword fallback as in getUsers.
            val encoded = runCatching { URLEncoder.encode(keyword, "UTF-8") }
            query += "keyword=${encoded.getOrDefault(keyword)}"
        }
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/collections?${query.joinToString("&")}")
            .get()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<SocialCollectionListResponse>(response, object : TypeToken<ApiResponse<SocialCollectionListResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Fetches one collection by id; the id goes into the path unchanged.
     */
    fun getCollectionDetail(context: Context, collectionId: String, callback: (Result<SocialCollectionDetail>) -> Unit) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/collections/$collectionId")
            .get()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<SocialCollectionDetail>(response, object : TypeToken<ApiResponse<SocialCollectionDetail>>() {}.type, callback)
            }
        })
    }

    /**
     * Switches a collection between public and private.
     */
    fun setCollectionVisibility(
        context: Context,
        collectionId: String,
        isPublic: Boolean,
        callback: (Result<CollectionVisibilityResultData>) -> Unit,
    ) {
        // The boolean is serialized by Gson, giving a body such as {"is_public":true}.
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/collections/$collectionId/visibility")
            .put(gson.toJson(mapOf("is_public" to isPublic)).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<CollectionVisibilityResultData>(response, object : TypeToken<ApiResponse<CollectionVisibilityResultData>>() {}.type, callback)
            }
        })
    }

    /**
     * Subscribes with an empty POST; unsubscribeCollection sends DELETE to the same URL.
     */
    fun subscribeCollection(context: Context, collectionId: String, callback: (Result<CollectionSubscribeResultData>) -> Unit) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/collections/$collectionId/subscribe")
            .post("".toRequestBody(JSON_MEDIA_TYPE))
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<CollectionSubscribeResultData>(response, object : TypeToken<ApiResponse<CollectionSubscribeResultData>>() {}.type, callback)
            }
        })
    }

    /**
     * Cancels a subscription through a DELETE on the "subscribe" path.
     */
    fun unsubscribeCollection(context: Context, collectionId: String, callback: (Result<SimpleActionResponse>) -> Unit) {
        val request = Request.Builder()
            .url("$FUNCTIONS_BASE_URL/social/collections/$collectionId/subscribe")
            .delete()
            .build()

        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                parseResponse<SimpleActionResponse>(response, object : TypeToken<ApiResponse<SimpleActionResponse>>() {}.type, callback)
            }
        })
    }

    /**
     * Inline and reified so that T::class.java is available for the fallback parse, while the full
     * generic wrapper type still has to be passed in from a TypeToken because Gson needs it to
     * fill ApiResponse<T>.data as T.
     */
    private inline fun <reified T : Any> parseResponse(response: Response, wrapperType: Type, callback: (Result<T>) -> Unit) {
        // use closes the response, and with it the connection, whichever branch runs.
        response.use { httpResponse ->
            val body = httpResponse.body?.string()
            // Non-2xx responses and responses without a body both go to the HTTP error branch.
            if (httpResponse.isSuccessful && body != null) {
                try {
                    // Falls back to reading the body as T when the wrapper can't be parsed or carries no data
                    val data = runCatching {
                        // If the wrapper parses but its data is null, the same body is read again
                        // as a bare T; if the wrapper parse throws, getOrElse tries that bare
                        // parse once more.
                        gson.fromJson<ApiResponse<T>>(body, wrapperType).data ?: gson.fromJson(body, T::class.java)
                    }.getOrElse { gson.fromJson(body, T::class.java) }
                    // Gson returns null for an empty or "null" body, which ends here as an "Empty
                    // or invalid payload" failure.
                    if (data != null) {
                        callback(Result.success(data))
                    } else {
                        callback(Result.failure(IllegalStateException("Empty or invalid payload")))
                    }
                } catch (e: Exception) {
                    // A bare parse that throws, or a callback that throws while handling success,
                    // is reported as a failed Result.
                    callback(Result.failure(e))
                }
            } else {
                // The message carries the status code and raw body text, for example "HTTP 404:
                // {...}", or "null" when there was no body.
                callback(Result.failure(IOException("HTTP ${httpResponse.code}: $body")))
            }
        }
    }
}
