package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.model.ApiResponse
import com.eltetor.zhshop.util.AuthManager
import retrofit2.Response

/**
 * 读取类请求：需 HTTP 2xx、code 为 0 且 data 非空，否则失败（带服务端 message 或状态码）；异常同样转为失败。
 */
internal suspend fun <T> apiResult(fail: String, call: suspend () -> Response<ApiResponse<T>>): Result<T> = try {
    val response = call()
    val body = response.body()
    when {
        // A non-2xx response fails with the status code, e.g. "获取板块失败: 404", and its body is
        // ignored.
        !response.isSuccessful -> Result.failure(Exception("$fail: ${response.code()}"))
        // A 2xx response with a nonzero code or null data fails with the server message, or with
        // fail when there is none.
        body != null && body.code == 0 && body.data != null -> Result.success(body.data)
        else -> Result.failure(Exception(body?.message ?: fail))
    }
} catch (e: Exception) {
    Result.failure(e)
}

/**
 * 写入类请求：只看 HTTP 状态，响应体不读；异常转为失败。
 */
internal suspend fun statusResult(fail: String, call: suspend () -> Response<*>): Result<Unit> = try {
    val response = call()
    if (response.isSuccessful) Result.success(Unit)
    else Result.failure(Exception("$fail: ${response.code()}"))
} catch (e: Exception) {
    Result.failure(e)
}

/**
 * 需登录的请求：没有令牌时直接失败、不发请求，否则把 "Bearer <token>" 交给 block。
 */
internal inline fun <T> AuthManager.withBearer(block: (String) -> Result<T>): Result<T> =
    accessToken?.let { block("Bearer $it") } ?: Result.failure(Exception("未登录"))
