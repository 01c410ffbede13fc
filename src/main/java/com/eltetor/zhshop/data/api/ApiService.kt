/*
 * Declares the store's HTTP endpoints as Retrofit suspend functions, which a Retrofit instance
 * turns into requests against its base URL. Most results come wrapped in ApiResponse, but the
 * visitor and review-list calls read their body type directly. No login state is kept here: each
 * call that needs credentials takes the Authorization value as an argument. Paths that begin with
 * ../ reach endpoints one level above the base path.
 */
package com.eltetor.zhshop.data.api

import com.eltetor.zhshop.data.model.Ad
import com.eltetor.zhshop.data.model.Announcement
import com.eltetor.zhshop.data.model.ApiResponse
import com.eltetor.zhshop.data.model.AppConfig
import com.eltetor.zhshop.data.model.AppDetail
import com.eltetor.zhshop.data.model.AppListDetail
import com.eltetor.zhshop.data.model.AppListResponse
import com.eltetor.zhshop.data.model.AppListsResponse
import com.eltetor.zhshop.data.model.Category
import com.eltetor.zhshop.data.model.DownloadResponse
import com.eltetor.zhshop.data.model.DownloadStatsResponse
import com.eltetor.zhshop.data.model.DownloadUrlResponse
import com.eltetor.zhshop.data.model.LikeStatusResponse
import com.eltetor.zhshop.data.model.PostRejectedCommentRequest
import com.eltetor.zhshop.data.model.RejectedAppsResponse
import com.eltetor.zhshop.data.model.RejectedComment
import com.eltetor.zhshop.data.model.RejectedCommentListResponse
import com.eltetor.zhshop.data.model.ReportRequest
import com.eltetor.zhshop.data.model.ReportResponse
import com.eltetor.zhshop.data.model.ReviewListResponse
import com.eltetor.zhshop.data.model.SafetyReportResponse
import com.eltetor.zhshop.data.model.SubmitReviewRequest
import com.eltetor.zhshop.data.model.SubmitReviewResponse
import com.eltetor.zhshop.data.model.SubscribeResponse
import com.eltetor.zhshop.data.model.UploadAppRequest
import com.eltetor.zhshop.data.model.UploadAppResponse
import com.eltetor.zhshop.data.model.VersionListResponse
import com.eltetor.zhshop.data.model.VisitorsResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every method returns the raw Response, so a non-2xx status is not thrown. The caller must check
 * isSuccessful and read errorBody itself, while connection failures still surface as exceptions.
 */
interface ApiService {

    // ── Public ────────────────────────────────────────────────────────────────

    @GET("../config")
    suspend fun getAppConfig(): Response<ApiResponse<AppConfig>>

    /**
     * A null position drops the query parameter entirely, so the request becomes plain ads with no
     * filter rather than position with an empty value.
     */
    @GET("ads")
    suspend fun getAds(@Query("position") position: String? = null): Response<ApiResponse<List<Ad>>>

    /**
     * The leading ../ resolves against the base URL by climbing one segment: with a base ending in
     * /a/b/, this goes to /a/announcements, not /a/b/announcements.
     */
    @GET("../announcements")
    suspend fun getAnnouncements(): Response<ApiResponse<List<Announcement>>>

    /**
     * Sends a POST with no body and reads VisitorsResponse directly, without the ApiResponse
     * envelope, so callers must not unwrap a data field.
     */
    @POST("../visitors")
    suspend fun recordVisitor(): Response<VisitorsResponse>

    @GET("categories")
    suspend fun getCategories(): Response<ApiResponse<List<Category>>>

    // App Lists
    @GET("../app-lists")
    suspend fun getAppLists(): Response<ApiResponse<AppListsResponse>>

    /**
     * The id is percent-encoded into the {id} segment, so a slash inside it stays within that one
     * segment instead of adding a path level.
     */
    @GET("../app-lists/{id}")
    suspend fun getAppListDetail(@Path("id") id: String): Response<ApiResponse<AppListDetail>>

    // Apps
    @GET("apps")
    suspend fun getApps(
        @Query("category_id") categoryId: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("sort") sort: String? = null,
        @Query("page") page: Int? = null,
        @Query("page_size") pageSize: Int? = null
    ): Response<ApiResponse<AppListResponse>>

    @GET("apps/{app_id}")
    suspend fun getAppDetails(@Path("app_id") appId: String): Response<ApiResponse<AppDetail>>

    @GET("apps/{app_id}/permissions")
    suspend fun getAppPermissions(@Path("app_id") appId: String): Response<ApiResponse<List<String>>>

    @GET("apps/{app_id}/safety-report")
    suspend fun getSafetyReport(@Path("app_id") appId: String): Response<ApiResponse<SafetyReportResponse>>

    @GET("apps/{app_id}/download-url")
    suspend fun getDownloadUrl(@Path("app_id") appId: String): Response<ApiResponse<DownloadUrlResponse>>

    /**
     * getDownloadUrl only fetches the link, and this separate POST is what records the download,
     * so counting depends on the caller making both calls.
     */
    @POST("apps/{app_id}/download")
    suspend fun recordDownload(@Path("app_id") appId: String): Response<ApiResponse<DownloadResponse>>

    /**
     * When days is null, no days parameter is sent and the range is left to the server.
     */
    @GET("apps/{app_id}/download-stats")
    suspend fun getDownloadStats(
        @Path("app_id") appId: String,
        @Query("days") days: Int? = null
    ): Response<ApiResponse<DownloadStatsResponse>>

    @POST("apps/{app_id}/reports")
    suspend fun reportApp(
        @Path("app_id") appId: String,
        @Body request: ReportRequest
    ): Response<ApiResponse<ReportResponse>>

    /**
     * Returns ReviewListResponse without the envelope, unlike submitReview, so reading and writing
     * reviews parse different shapes.
     */
    @GET("apps/{app_id}/reviews")
    suspend fun getReviews(
        @Path("app_id") appId: String,
        @Query("page") page: Int? = null
    ): Response<ReviewListResponse>

    /**
     * Posts the metadata as a converter-serialized body to the same apps path that
     * submitAppMultipart fills with form data. This variant sends no Authorization header.
     */
    @POST("apps")
    suspend fun submitApp(@Body request: UploadAppRequest): Response<ApiResponse<UploadAppResponse>>

    /**
     * Unnamed parts must be built with their own form names through MultipartBody.Part. A null
     * token, file or text field is left out of the request.
     */
    @Multipart
    @POST("apps")
    suspend fun submitAppMultipart(
        @Header("Authorization") token: String?,
        @Part packageFile: MultipartBody.Part?,
        @Part icon: MultipartBody.Part?,
        @Part screenshots: List<MultipartBody.Part>?,
        @Part("name") name: RequestBody?,
        @Part("version") version: RequestBody?,
        @Part("category_id") categoryId: RequestBody?,
        @Part("short_desc") shortDesc: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part("icon_url") iconUrl: RequestBody?,
        @Part("package_url") packageUrl: RequestBody?,
        @Part("dpi") dpi: RequestBody?,
        @Part("screen_sizes") screenSizes: RequestBody?,
        @Part("min_os_version") minOsVersion: RequestBody?,
        @Part("supported_languages") supportedLanguages: RequestBody?,
        @Part("changelog") changelog: RequestBody?,
        @Part("developer_name") developerName: RequestBody?,
        @Part("developer_website") developerWebsite: RequestBody?,
        @Part("developer_email") developerEmail: RequestBody?,
        @Part("app_source") appSource: RequestBody?,
        @Part("has_ads") hasAds: RequestBody?,
        @Part("requires_root") requiresRoot: RequestBody?,
        @Part("permissions") permissions: RequestBody?,
        @Part("license_type") licenseType: RequestBody?,
    ): Response<ApiResponse<UploadAppResponse>>

    @GET("apps/{app_id}/versions")
    suspend fun getAppVersions(
        @Path("app_id") appId: String,
        @Query("page") page: Int? = null,
        @Query("page_size") pageSize: Int? = null,
    ): Response<ApiResponse<VersionListResponse>>

    // ── Authenticated ────────────────────────────────────────────────────────

    @POST("apps/{app_id}/like")
    suspend fun likeApp(
        @Header("Authorization") token: String,
        @Path("app_id") appId: String
    ): Response<ApiResponse<LikeStatusResponse>>

    /**
     * Like, unlike and status share one path and differ only by HTTP method. The token is sent
     * verbatim as the Authorization value, so any scheme prefix must already be part of it.
     */
    @DELETE("apps/{app_id}/like")
    suspend fun unlikeApp(
        @Header("Authorization") token: String,
        @Path("app_id") appId: String
    ): Response<ApiResponse<LikeStatusResponse>>

    @GET("apps/{app_id}/like")
    suspend fun getLikeStatus(
        @Header("Authorization") token: String,
        @Path("app_id") appId: String
    ): Response<ApiResponse<LikeStatusResponse>>

    /**
     * Subscribe, unsubscribe and status follow the same pattern as the like calls: POST, DELETE
     * and GET on one path.
     */
    @POST("apps/{app_id}/subscribe")
    suspend fun subscribeApp(
        @Header("Authorization") token: String,
        @Path("app_id") appId: String
    ): Response<ApiResponse<SubscribeResponse>>

    @DELETE("apps/{app_id}/subscribe")
    suspend fun unsubscribeApp(
        @Header("Authorization") token: String,
        @Path("app_id") appId: String
    ): Response<ApiResponse<SubscribeResponse>>

    @GET("apps/{app_id}/subscribe")
    suspend fun getSubscribeStatus(
        @Header("Authorization") token: String,
        @Path("app_id") appId: String
    ): Response<ApiResponse<SubscribeResponse>>

    @POST("apps/{app_id}/reviews")
    suspend fun submitReview(
        @Header("Authorization") token: String,
        @Path("app_id") appId: String,
        @Body request: SubmitReviewRequest
    ): Response<ApiResponse<SubmitReviewResponse>>

    // ── 被拒应用陈列馆 ────────────────────────────────────────────────────────
    @GET("rejected-apps")
    suspend fun getRejectedApps(
        @Query("page") page: Int? = null,
        @Query("page_size") pageSize: Int? = null,
        @Query("zone_id") zoneId: String? = null,
        @Query("keyword") keyword: String? = null
    ): Response<ApiResponse<RejectedAppsResponse>>

    @GET("rejected-apps/{appId}/comments")
    suspend fun getRejectedComments(
        @retrofit2.http.Path("appId") appId: String,
        @Query("page") page: Int? = null,
        @Query("page_size") pageSize: Int? = null
    ): Response<ApiResponse<RejectedCommentListResponse>>

    /**
     * Unlike submitReview, this takes no Authorization parameter, so the request carries only the
     * serialized comment body.
     */
    @POST("rejected-apps/{appId}/comments")
    suspend fun postRejectedComment(
        @retrofit2.http.Path("appId") appId: String,
        @Body request: PostRejectedCommentRequest
    ): Response<ApiResponse<RejectedComment>>
}
