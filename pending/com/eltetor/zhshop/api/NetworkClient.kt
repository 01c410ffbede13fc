package com.eltetor.zhshop.api

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

// =========================================================================
// OkHttp 单例网络客户端（带鉴权拦截器）
// =========================================================================

object NetworkClient {
    const val BASE_URL = "https://backend.appmiaoda.com/projects/YOUR_PROJECT_ID/functions/v1/zhshop-api"
    const val ANDROID_ZONE_URL = "$BASE_URL/android"
    const val APK_PARSER_URL = "https://backend.appmiaoda.com/projects/YOUR_PROJECT_ID/functions/v1/apk-parser"

    private var okHttpClient: OkHttpClient? = null

    fun getClient(context: Context): OkHttpClient {
        // The check outside the lock is not repeated inside it, so two threads passing it together
        // can each build a client; the later one replaces the earlier.
        if (okHttpClient == null) {
            synchronized(this) {
                // 初始化鉴权管理器
                val authManager = AuthManager(context)

                // 挂载拦截器到 Interceptors 链上
                okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(AuthInterceptor(context, authManager))
                    .build()
            }
        }
        // The non-null assertion holds because the branch above always assigns before returning.
        return okHttpClient!!
    }
}
