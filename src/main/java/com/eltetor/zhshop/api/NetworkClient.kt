/*
 * Holds the backend endpoint strings and one shared OkHttpClient. All of that client's requests
 * pass through AuthInterceptor and use 15-second connect and read timeouts.
 */
package com.eltetor.zhshop.api

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

// =========================================================================
// OkHttp 单例网络客户端（带鉴权拦截器）
// =========================================================================

object NetworkClient {
    /**
     * 服务器设置：JVM 系统属性 zhshop.server（如 http://127.0.0.1:8080）替换下列地址的协议与主机，
     * 路径不变；未设置时使用原地址。
     */
    private val SERVER: String? = System.getProperty("zhshop.server")?.trimEnd('/')

    /**
     * Replaces only the scheme and host of url with SERVER and keeps the path. SERVER had its
     * trailing slash trimmed, so the path's leading slash is not doubled. Without the property,
     * url is returned unchanged.
     */
    private fun onServer(url: String): String =
        SERVER?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url

    val BASE_URL = onServer("https://backend.appmiaoda.com/projects/YOUR_PROJECT_ID/functions/v1/zhshop-api")
    /**
     * Built from BASE_URL, so it inherits any server override.
     */
    val ANDROID_ZONE_URL = "$BASE_URL/android"
    val APK_PARSER_URL = onServer("https://backend.appmiaoda.com/projects/YOUR_PROJECT_ID/functions/v1/apk-parser")
    val AUTH_BASE_URL = onServer("https://backend.example/functions/v1/app-api")
    val OSS_SIGN_BASE_URL = onServer("https://backend.shop-api.example/projects/project-id/functions/v1/shop-api")

    private var okHttpClient: OkHttpClient? = null

    /**
     * Builds the client lazily and caches it. The context is only used while building, so calls
     * that find the cached client ignore it.
     */
    fun getClient(context: Context): OkHttpClient {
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
        return okHttpClient!!
    }
}
