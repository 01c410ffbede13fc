/*
 * Forwards app-store requests to Retrofit-backed services, choosing among four injected clients.
 * The main client handles browsing, reviews, subscriptions and likes, the upload client handles
 * submissions, one client parses APKs, and another serves the rejected-apps library. Methods that
 * take a token add the "Bearer " prefix themselves, so callers pass the bare token. Results and
 * exceptions come straight from the service calls, since nothing here catches or transforms them.
 * The only state is the set of services, and getInstance hands out one lazily built shared
 * instance.
 */
package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.api.ApiService
import com.eltetor.zhshop.data.api.ApkParserService
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.model.PostRejectedCommentRequest
import com.eltetor.zhshop.data.model.ReportRequest
import com.eltetor.zhshop.data.model.SubmitReviewRequest
import com.eltetor.zhshop.data.model.UploadAppRequest

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Only apiService is required. The other three default to RetrofitClient properties read at
 * construction time, so tests can inject fakes for all four.
 */
class AppRepository(
    private val apiService: ApiService,
    private val uploadApiService: ApiService = RetrofitClient.uploadApiService,
    private val apkParserService: ApkParserService = RetrofitClient.apkParserService,
    private val rejectedApiService: ApiService = RetrofitClient.rejectedApiService
) {
    /**
     * Every filter defaults to null and is forwarded in the same order. How the server treats a
     * missing filter is decided by ApiService, not here.
     */
    suspend fun getApps(
        categoryId: String? = null,
        keyword: String? = null,
        sort: String? = null,
        page: Int? = null,
        pageSize: Int? = null
    ) = apiService.getApps(categoryId, keyword, sort, page, pageSize)

    suspend fun getAppDetails(appId: String) = apiService.getAppDetails(appId)

    suspend fun getAppVersions(appId: String, page: Int? = null, pageSize: Int? = null) =
        apiService.getAppVersions(appId, page, pageSize)

    suspend fun getAppPermissions(appId: String) = apiService.getAppPermissions(appId)

    suspend fun getDownloadUrl(appId: String) = apiService.getDownloadUrl(appId)

    suspend fun getCategories() = apiService.getCategories()

    suspend fun recordVisitor() = apiService.recordVisitor()

    suspend fun getAnnouncements() = apiService.getAnnouncements()

    suspend fun getAds(position: String? = null) = apiService.getAds(position)

    suspend fun recordDownload(appId: String) = apiService.recordDownload(appId)

    /**
     * The free-text reason travels as a ReportRequest body rather than as a query parameter.
     */
    suspend fun reportApp(appId: String, reason: String) =
        apiService.reportApp(appId, ReportRequest(reason))

    suspend fun getReviews(appId: String, page: Int? = null) =
        apiService.getReviews(appId, page)

    suspend fun getDownloadStats(appId: String, days: Int? = null) =
        apiService.getDownloadStats(appId, days)

    suspend fun getSafetyReport(appId: String) =
        apiService.getSafetyReport(appId)

    /**
     * Builds the Authorization value from a bare token, so "abc" becomes "Bearer abc". Passing an
     * already prefixed token would give "Bearer Bearer abc".
     */
    suspend fun getSubscribeStatus(token: String, appId: String) =
        apiService.getSubscribeStatus("Bearer $token", appId)

    suspend fun subscribeApp(token: String, appId: String) =
        apiService.subscribeApp("Bearer $token", appId)

    suspend fun unsubscribeApp(token: String, appId: String) =
        apiService.unsubscribeApp("Bearer $token", appId)

    /**
     * Rating and comment are wrapped in a SubmitReviewRequest without any range or emptiness check
     * at this layer.
     */
    suspend fun submitReview(token: String, appId: String, rating: Int, comment: String) =
        apiService.submitReview("Bearer $token", appId, SubmitReviewRequest(rating, comment))

    /**
     * Goes through uploadApiService, not apiService, so submissions can target a different
     * Retrofit client.
     */
    suspend fun submitApp(request: UploadAppRequest) =
        uploadApiService.submitApp(request)

    /**
     * Arguments are passed positionally, so this order must match ApiService.submitAppMultipart
     * exactly. Unlike the subscribe and like calls, token is forwarded as given, with no prefix
     * added here.
     */
    suspend fun submitAppMultipart(
        token: String?,
        packageFile: MultipartBody.Part?,
        icon: MultipartBody.Part?,
        screenshots: List<MultipartBody.Part>?,
        name: RequestBody? = null,
        version: RequestBody? = null,
        categoryId: RequestBody? = null,
        shortDesc: RequestBody? = null,
        description: RequestBody? = null,
        iconUrl: RequestBody? = null,
        packageUrl: RequestBody? = null,
        dpi: RequestBody? = null,
        screenSizes: RequestBody? = null,
        minOsVersion: RequestBody? = null,
        supportedLanguages: RequestBody? = null,
        changelog: RequestBody? = null,
        developerName: RequestBody? = null,
        developerWebsite: RequestBody? = null,
        developerEmail: RequestBody? = null,
        appSource: RequestBody? = null,
        hasAds: RequestBody? = null,
        requiresRoot: RequestBody? = null,
        permissions: RequestBody? = null,
        licenseType: RequestBody? = null
    ) = uploadApiService.submitAppMultipart(
        token, packageFile, icon, screenshots,
        name, version, categoryId,
        shortDesc, description,
        iconUrl, packageUrl,
        dpi, screenSizes, minOsVersion, supportedLanguages,
        changelog,
        developerName, developerWebsite, developerEmail,
        appSource, hasAds, requiresRoot, permissions, licenseType
    )

    /**
     * The APK and optional screenshots go to the separate parser service, and the parsed result is
     * returned unchanged.
     */
    suspend fun parseApk(
        apk: MultipartBody.Part,
        screenshots: List<MultipartBody.Part>? = null
    ) = apkParserService.parseApk(apk, screenshots)

    suspend fun getAppLists() = apiService.getAppLists()

    suspend fun getAppListDetail(id: String) = apiService.getAppListDetail(id)

    // ========== 曝光软件库 ==========

    suspend fun getRejectedApps(
        page: Int? = null, pageSize: Int? = null,
        zoneId: String? = null, keyword: String? = null
    ) = rejectedApiService.getRejectedApps(page, pageSize, zoneId, keyword)

    /**
     * Reads and writes of rejected-app comments both use rejectedApiService.
     */
    suspend fun getRejectedComments(appId: String, page: Int? = null, pageSize: Int? = null) =
        rejectedApiService.getRejectedComments(appId, page, pageSize)

    /**
     * Sends no token; the caller supplies the author name as plain text inside
     * PostRejectedCommentRequest.
     */
    suspend fun postRejectedComment(appId: String, authorName: String, content: String) =
        rejectedApiService.postRejectedComment(appId, PostRejectedCommentRequest(authorName, content))

    // ========== 点赞 ==========

    suspend fun getLikeStatus(token: String, appId: String) =
        apiService.getLikeStatus("Bearer $token", appId)

    /**
     * Like and unlike reuse the same "Bearer " prefixing as the subscription calls.
     */
    suspend fun likeApp(token: String, appId: String) =
        apiService.likeApp("Bearer $token", appId)

    suspend fun unlikeApp(token: String, appId: String) =
        apiService.unlikeApp("Bearer $token", appId)

    companion object {
        // Kotlin's lazy is synchronized by default, so the first getInstance call from any thread
        // builds exactly one instance.
        private val shared: AppRepository by lazy {
            AppRepository(RetrofitClient.apiService)
        }

        // Returns the same object on every call, so all callers share its four service clients.
        fun getInstance(): AppRepository = shared
    }
}
