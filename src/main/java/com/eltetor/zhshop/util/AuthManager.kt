/*
 * Keeps the signed-in user's tokens and profile in a private SharedPreferences file and calls the
 * auth endpoints under NetworkClient.BASE_URL through one OkHttp client. Login and registration
 * parse the response's data object with toAuthSession and persist it through saveSession; refresh
 * rewrites only the token and expiry keys, and logout clears every key. The profile, password and
 * me calls first pass through ensureValidToken, which refreshes a token that is within five
 * minutes of expiry before the request is built. Results of network calls reach the callbacks on
 * OkHttp's background threads, and ensureValidTokenSuspend adapts the token check for coroutines.
 */
package com.eltetor.zhshop.util

import android.content.Context
import android.content.SharedPreferences
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.data.model.AuthSession
import com.eltetor.zhshop.data.model.AuthUser
import com.eltetor.zhshop.data.realtime.RealtimeManager
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 认证状态管理器
 * 负责 Token 的持久化存储、刷新和过期检测
 */
class AuthManager(context: Context) {

    /**
     * The key strings are the shared contract between saveSession, the getters and refreshToken;
     * renaming one leaves values already stored on a device unreadable under the new name.
     */
    companion object {
        private const val PREF_NAME = "zhshop_auth"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_USERNAME = "username"
        private const val KEY_USER_EMAIL = "email"
        private const val KEY_AVATAR_URL = "avatar_url"

        /**
         * Copied once when the companion initialises; every endpoint URL is this value plus a path
         * such as /auth/login.
         */
        val BASE_URL = NetworkClient.BASE_URL

        // 单例
        @Volatile
        private var instance: AuthManager? = null

        /**
         * The unsynchronised read is the fast path once the instance exists; the second null check
         * inside synchronized stops two first callers from both constructing one. Storing
         * applicationContext keeps the singleton from holding an Activity, and any context passed
         * after the first call is ignored.
         */
        fun getInstance(context: Context): AuthManager {
            return instance ?: synchronized(this) {
                instance ?: AuthManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Used as the content type for every request body, including the empty body sent on
         * logout.
         */
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app's user ID.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * One client per manager, so with the singleton all auth calls share its connection pool and
     * dispatcher.
     */
    private val client = OkHttpClient()

    // --- Token 存取 ---

    fun saveSession(session: AuthSession) {
        // Expiry is stored as an absolute epoch time in milliseconds, not as a duration. Example:
        // expiresIn 3600 at now 1,000,000 stores 4,600,000. apply() writes to disk asynchronously,
        // but the in-memory values change at once, so the getters see the new session immediately.
        val now = System.currentTimeMillis()
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putLong(KEY_EXPIRES_AT, now + session.expiresIn * 1000L)
            .putString(KEY_USER_ID, session.user.id)
            .putString(KEY_USER_USERNAME, session.user.username)
            .putString(KEY_USER_EMAIL, session.user.email)
            .putString(KEY_AVATAR_URL, session.user.avatarUrl)
            .apply()
    }

    val accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)

    val refreshToken: String?
        get() = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * Never null: a missing username reads as the placeholder string instead.
     */
    val username: String
        get() = prefs.getString(KEY_USER_USERNAME, "未登录") ?: "未登录"

    val email: String?
        get() = prefs.getString(KEY_USER_EMAIL, null)

    val avatarUrl: String?
        get() = prefs.getString(KEY_AVATAR_URL, null)

    /**
     * Only checks that an access token exists, not whether it has expired.
     */
    val isLoggedIn: Boolean
        get() = accessToken != null

    val isTokenExpired: Boolean
        get() {
            // A missing expiry reads as 0, so a session without one always counts as expired.
            val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
            // Reports expiry five minutes early so a token is refreshed before it can lapse
            // mid-request. Example: expiresAt 4,600,000 gives a cutoff of 4,300,000, so at
            // 4,300,001 this is already true.
            return System.currentTimeMillis() > expiresAt - 5 * 60 * 1000L
        }

    fun clearSession() {
        // Removes every key in the file, profile fields as well as tokens.
        prefs.edit().clear().apply()
    }

    // --- 用户注册 ---
    fun register(email: String, password: String, username: String = "", callback: (Result<AuthSession>) -> Unit) {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            // A blank username is left out of the body entirely rather than sent as an empty
            // string.
            if (username.isNotBlank()) put("username", username)
        }.toString().toRequestBody(JSON_TYPE)

        val request = Request.Builder()
            .url("$BASE_URL/auth/register")
            .post(body)
            .build()

        // onFailure only covers transport errors; HTTP error statuses still arrive in onResponse
        // and are judged by the JSON code field.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        // A missing body (the !! throws), invalid JSON or a missing code field all
                        // throw here and are reported through the catch below as failures.
                        val json = JSONObject(it.body!!.string())
                        if (json.getInt("code") == 0) {
                            val data = json.getJSONObject("data")
                            // The session is saved before the callback runs, so a caller reading
                            // the getters inside the callback sees the new values.
                            val session = toAuthSession(data)
                            saveSession(session)
                            callback(Result.success(session))
                        } else {
                            val msg = json.optString("error", "注册失败")
                            callback(Result.failure(Exception(msg)))
                        }
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    // --- 用户登录 ---
    fun login(email: String, password: String, callback: (Result<AuthSession>) -> Unit) {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
        }.toString().toRequestBody(JSON_TYPE)

        val request = Request.Builder()
            .url("$BASE_URL/auth/login")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        val json = JSONObject(it.body!!.string())
                        if (json.getInt("code") == 0) {
                            val data = json.getJSONObject("data")
                            val session = toAuthSession(data)
                            saveSession(session)
                            // Unlike register, a successful login also starts the realtime
                            // connection, passing this manager to it.
                            RealtimeManager.init(this@AuthManager)
                            RealtimeManager.connect()
                            callback(Result.success(session))
                        } else {
                            val msg = json.optString("error", "邮箱或密码错误")
                            callback(Result.failure(Exception(msg)))
                        }
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    // --- 刷新令牌 ---
    fun refreshToken(callback: (Result<Unit>) -> Unit) {
        // Without a refresh token the callback fails synchronously on the caller's thread and no
        // request is sent.
        val token = refreshToken ?: run {
            callback(Result.failure(Exception("未登录")))
            return
        }

        val body = JSONObject().put("refresh_token", token)
            .toString().toRequestBody(JSON_TYPE)

        val request = Request.Builder()
            .url("$BASE_URL/auth/refresh")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        val json = JSONObject(it.body!!.string())
                        if (json.getInt("code") == 0) {
                            val data = json.getJSONObject("data")
                            // Only the token and expiry keys are rewritten; stored profile fields
                            // stay. A missing or blank refresh_token makes optString return an
                            // empty string, so the previous refresh token is kept.
                            prefs.edit()
                                .putString(KEY_ACCESS_TOKEN, data.getString("access_token"))
                                .putString(KEY_REFRESH_TOKEN, data.optString("refresh_token").ifBlank { token })
                                .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + data.getInt("expires_in") * 1000L)
                                .apply()
                            callback(Result.success(Unit))
                        } else {
                            // The server's own error text is not passed on; every nonzero code
                            // yields this fixed message.
                            callback(Result.failure(Exception("Token 刷新失败，请重新登录")))
                        }
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    // --- 登出 ---
    fun logout(callback: (Result<Unit>) -> Unit) {
        // With no access token there is nothing to revoke: the session is cleared and success is
        // reported synchronously.
        val token = accessToken ?: run {
            clearSession()
            callback(Result.success(Unit))
            return
        }

        val request = Request.Builder()
            .url("$BASE_URL/auth/logout")
            .post("".toRequestBody(JSON_TYPE))
            .header("Authorization", "Bearer $token")
            .build()

        // Logout reports success on every path, whatever the network or server status, because the
        // local session is cleared either way.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 即使请求失败也清除本地会话
                clearSession()
                RealtimeManager.disconnect()
                callback(Result.success(Unit))
            }

            override fun onResponse(call: Call, response: Response) {
                clearSession()
                RealtimeManager.disconnect()
                callback(Result.success(Unit))
            }
        })
    }

    // --- 获取用户信息 ---
    fun getMe(callback: (Result<JSONObject>) -> Unit) {
        // The request is built only inside the success branch, after any needed refresh has
        // completed and been stored.
        ensureValidToken { result ->
            result.onSuccess {
                // accessToken is read here, after ensureValidToken, so a freshly refreshed token
                // is the one sent.
                val request = Request.Builder()
                    .url("$BASE_URL/auth/me")
                    .get()
                    .header("Authorization", "Bearer ${accessToken!!}")
                    .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        callback(Result.failure(e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            try {
                                val json = JSONObject(it.body!!.string())
                                // A missing code defaults to -1 and counts as failure;
                                // changePassword instead treats a missing code as success. The
                                // error text comes from "message" here, not "error".
                                if (json.optInt("code", -1) == 0) {
                                    val data = json.getJSONObject("data")
                                    callback(Result.success(data))
                                } else {
                                    val msg = json.optString("message", "获取用户信息失败")
                                    callback(Result.failure(Exception(msg)))
                                }
                            } catch (e: Exception) {
                                callback(Result.failure(e))
                            }
                        }
                    }
                })
            }.onFailure { callback(Result.failure(it)) }
        }
    }

    // --- 修改用户信息 ---
    fun updateProfile(username: String? = null, avatarUrl: String? = null, bio: String? = null,
                      callback: (Result<JSONObject>) -> Unit) {
        ensureValidToken { result ->
            result.onSuccess {
                // Only non-null arguments are included, so calling with all three null sends an
                // empty object.
                val body = JSONObject().apply {
                    if (username != null) put("username", username)
                    if (avatarUrl != null) put("avatar_url", avatarUrl)
                    if (bio != null) put("bio", bio)
                }.toString().toRequestBody(JSON_TYPE)

                val request = Request.Builder()
                    .url("$BASE_URL/auth/me")
                    .put(body)
                    .header("Authorization", "Bearer ${accessToken!!}")
                    .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        callback(Result.failure(e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            try {
                                // The returned fields are read from the top level of the response
                                // rather than from a data object, and the whole JSON is handed to
                                // the callback.
                                val json = JSONObject(it.body!!.string())
                                // 更新本地用户信息
                                prefs.edit().apply {
                                    if (json.has("username")) putString(KEY_USER_USERNAME, json.getString("username"))
                                    if (json.has("avatar_url")) putString(KEY_AVATAR_URL, json.optString("avatar_url", null))
                                }.apply()
                                callback(Result.success(json))
                            } catch (e: Exception) {
                                callback(Result.failure(e))
                            }
                        }
                    }
                })
            }.onFailure { callback(Result.failure(it)) }
        }
    }

    // --- 修改密码 ---
    fun changePassword(newPassword: String, callback: (Result<String>) -> Unit) {
        ensureValidToken { result ->
            result.onSuccess {
                val body = JSONObject().put("new_password", newPassword)
                    .toString().toRequestBody(JSON_TYPE)

                val request = Request.Builder()
                    .url("$BASE_URL/auth/change-password")
                    .post(body)
                    .header("Authorization", "Bearer ${accessToken!!}")
                    .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        callback(Result.failure(e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            try {
                                // Any parseable body counts as success here unless the server's
                                // code field is present and nonzero.
                                val json = JSONObject(it.body!!.string())
                                // Error text falls back from "error" to "message" to the default
                                // string.
                                if (json.optInt("code", 0) != 0) {
                                    val err = json.optString("error", json.optString("message", "密码修改失败"))
                                    callback(Result.failure(Exception(err)))
                                    // Returns from onResponse; since use is inline with a finally
                                    // block, the response is still closed.
                                    return
                                }
                                val msg = json.optString("message", "密码已更新")
                                callback(Result.success(msg))
                            } catch (e: Exception) {
                                callback(Result.failure(e))
                            }
                        }
                    }
                })
            }.onFailure { callback(Result.failure(it)) }
        }
    }

    // --- 确保有效Token（自动刷新） ---
    fun ensureValidToken(action: (Result<Unit>) -> Unit) {
        // Fails synchronously without attempting a refresh when no access token is stored.
        if (!isLoggedIn) {
            action(Result.failure(Exception("未登录")))
            return
        }
        if (isTokenExpired) {
            // When the token is stale, the action runs only after the refresh completes, on the
            // OkHttp callback thread and not on the caller's thread. A refresh that fails for a
            // reason other than a network error wipes the whole session, so the caller ends up
            // logged out.
            refreshToken { result ->
                if (result.isFailure && result.exceptionOrNull() !is IOException) {
                    // An unparseable refresh response or a missing refresh token also lands here,
                    // since neither is an IOException.
                    clearSession()
                }
                action(result)
            }
        } else {
            // With a fresh token the action runs synchronously on the caller's own thread.
            action(Result.success(Unit))
        }
    }

    /**
     * Resumes with the full header value, for example "Bearer abc", or rethrows ensureValidToken's
     * failure in the suspended caller, so a session wiped by a failed refresh surfaces as an
     * exception.
     */
    suspend fun ensureValidTokenSuspend(): String = suspendCoroutine { cont ->
        ensureValidToken { result ->
            result.onSuccess { cont.resume("Bearer ${accessToken!!}") }
            result.onFailure { cont.resumeWithException(it) }
        }
    }

    // --- 构建带 Auth 的请求头 ---
    fun authHeader(): String = "Bearer ${accessToken ?: ""}"

    // --- JSON 转换 ---
    private fun toAuthSession(json: JSONObject): AuthSession {
        // Tokens, expiry, id and email use get and throw JSONException when absent, which the
        // callers' catch turns into a failure; username, avatar_url and role fall back to
        // defaults.
        val userJson = json.getJSONObject("user")
        return AuthSession(
            accessToken = json.getString("access_token"),
            refreshToken = json.getString("refresh_token"),
            expiresIn = json.getInt("expires_in"),
            user = AuthUser(
                id = userJson.getString("id"),
                email = userJson.getString("email"),
                username = userJson.optString("username", ""),
                avatarUrl = userJson.optString("avatar_url", null),
                role = userJson.optString("role", "user")
            )
        )
    }
}
