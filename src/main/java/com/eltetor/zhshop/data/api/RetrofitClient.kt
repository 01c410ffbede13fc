package com.eltetor.zhshop.data.api

import com.eltetor.zhshop.api.NetworkClient
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 服务的单例入口。地址都取自 NetworkClient：
 * 应用与分类在 android 专区（ApiService 的 "../" 路径由此回到 zhshop-api 根），
 * 被拒应用与社区接口在 zhshop-api 根，APK 解析走 apk-parser。上传用较长超时的独立客户端。
 */
object RetrofitClient {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * This client is derived from client, so it shares its connection pool and connect timeout.
     * Only read and write grow to 10 minutes, for large files.
     */
    private val uploadClient: OkHttpClient by lazy {
        client.newBuilder()
            .writeTimeout(10, TimeUnit.MINUTES)
            .readTimeout(10, TimeUnit.MINUTES)
            .build()
    }

    // Retrofit 要求基址以 "/" 结尾
    private fun retrofit(baseUrl: String, http: OkHttpClient = client): Retrofit = Retrofit.Builder()
        .baseUrl("$baseUrl/")
        .client(http)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: ApiService by lazy {
        retrofit(NetworkClient.ANDROID_ZONE_URL).create(ApiService::class.java)
    }

    val uploadApiService: ApiService by lazy {
        retrofit(NetworkClient.ANDROID_ZONE_URL, uploadClient).create(ApiService::class.java)
    }

    /**
     * The same ApiService interface, rooted at BASE_URL instead of the android zone.
     */
    val rejectedApiService: ApiService by lazy {
        retrofit(NetworkClient.BASE_URL).create(ApiService::class.java)
    }

    val apkParserService: ApkParserService by lazy {
        // The parser gets the long-timeout client because the whole APK is sent to it.
        retrofit(NetworkClient.APK_PARSER_URL, uploadClient).create(ApkParserService::class.java)
    }

    val communityApiService: CommunityApiService by lazy {
        retrofit(NetworkClient.BASE_URL).create(CommunityApiService::class.java)
    }

    // 与属性 apiService 的 getter 同名，JVM 上换个名字
    @JvmName("apiServiceInstance")
    fun getApiService(): ApiService = apiService
}
