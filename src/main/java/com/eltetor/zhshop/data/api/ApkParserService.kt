/*
 * Declares a single Retrofit call that uploads an APK, plus optional screenshot parts, as
 * multipart form data and returns the parsed result wrapped in ApiResponse.
 */
package com.eltetor.zhshop.data.api

import com.eltetor.zhshop.data.model.ApiResponse
import com.eltetor.zhshop.data.model.ApkParseData

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApkParserService {
    // Posts to the base URL itself.
    @Multipart
    @POST(".")
    suspend fun parseApk(
        @Part apk: MultipartBody.Part,
        @Part screenshots: List<MultipartBody.Part>?
    ): Response<ApiResponse<ApkParseData>>
}
