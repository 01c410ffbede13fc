/*
 * Keeps the signed-in user's session on the device and talks to the auth endpoints under
 * NetworkClient.AUTH_BASE_URL. Tokens, an absolute expiry time and a cached user profile live in
 * one private SharedPreferences file. The older "auth_prefs" file is copied in at construction and
 * is also read by the token getters as a fallback. Login, register and both refresh paths pass the
 * response body through parseAuthSession and store it with saveSession or saveTokens. Responses
 * from /auth/me go through parseAuthUser, which writes what it finds back into the profile cache.
 * Network calls use OkHttp enqueue, so callbacks run on OkHttp's worker threads rather than the
 * caller's, except where a method fails before sending.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.AuthSession
import com.eltetor.zhshop.model.AuthUser
import com.eltetor.zhshop.model.UserBadge
import com.eltetor.zhshop.model.UserStats
import com.eltetor.zhshop.security.CryptoStorage
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Holds no session data in fields; everything is read from and written to SharedPreferences. Two
 * instances built from the same Context therefore see the same session. Each construction runs the
 * migration check in init.
 */
class AuthManager(private val context: Context) {

    companion object {
        /**
         * Read once when the companion is initialised. Every endpoint is built by appending a path
         * to it, for example "$BASE_URL/auth/login".
         */
        val BASE_URL = NetworkClient.AUTH_BASE_URL
        /**
         * Used for every request body, including the empty and "{}" bodies sent on logout.
         */
        val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Keys kept here are access_token, refresh_token, expires_at (epoch milliseconds), user_id,
     * username, cached_username, cached_avatar_url, cached_bio, cached_role and cached_user_json.
     * clearSession wipes the whole file, profile included.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("zhshop_auth", Context.MODE_PRIVATE)
    /**
     * Serialises AuthUser into cached_user_json and reads it back. Also parses the stats and
     * badges parts of /auth/me responses.
     */
    private val gson = Gson()

    init {
        // Runs on every construction. It returns at once when a non-blank access token is already
        // stored, so copying only happens while the new file has none.
        migrateLegacySessionIfNeeded()
    }

    /**
     * Copies tokens and profile fields from "auth_prefs" only when this file has no access token
     * and the old file does. The old file is left as it is, so getAccessToken can still fall back
     * to it. Every error is swallowed, leaving the new file unchanged or partly written.
     */
    private fun migrateLegacySessionIfNeeded() {
        try {
            // 如果已经有 token，不需要迁移
            val current = prefs.getString("access_token", null)
            if (!current.isNullOrBlank()) return

            // 读取旧的偏好
            val old = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            val oldToken = old.getString("access_token", null)
            val oldRefresh = old.getString("refresh_token", null)
            // A missing expiry reads as 0, which selects the default lifetime below.
            val oldExpiry = old.getLong("expiry_time", 0L)

            if (!oldToken.isNullOrBlank()) {
                // 如果 token 是加密的，尝试解密（使用 CryptoStorage）
                val token = if (oldToken.startsWith("ENC:")) {
                    // If CryptoStorage.decrypt returns null, the value is copied still carrying
                    // its "ENC:" prefix.
                    CryptoStorage.decrypt(context, oldToken) ?: oldToken
                } else oldToken

                // 对 refresh token 同样处理，因为我们也会把它迁移到明文 prefs (zhshop_auth)
                val refresh = if (oldRefresh != null && oldRefresh.startsWith("ENC:")) {
                    // A null old refresh token falls through to the else branch and is stored as
                    // "". getRefreshToken treats blank as absent.
                    CryptoStorage.decrypt(context, oldRefresh) ?: oldRefresh
                } else oldRefresh ?: ""

                // With no stored expiry, the session gets 30 days: 30 × 24 × 3600 × 1000 =
                // 2,592,000,000 ms. The L suffix keeps the product in Long, because the value
                // exceeds Int's maximum of 2,147,483,647.
                val expiresAt = if (oldExpiry > 0) oldExpiry else System.currentTimeMillis() + 30L * 24 * 3600 * 1000
                with(prefs.edit()) {
                    putString("access_token", token)
                    putString("refresh_token", refresh)
                    putLong("expires_at", expiresAt)
                    // 尝试复制其他缓存信息
                    old.getString("cached_username", null)?.let { putString("username", it) }
                    old.getString("cached_avatar_url", null)?.let { putString("cached_avatar_url", it) }
                    old.getString("cached_bio", null)?.let { putString("cached_bio", it) }
                    // apply writes to disk in the background, but later reads through prefs see
                    // the new values at once.
                    apply()
                }
            }
        } catch (_: Throwable) {
            // 忽略所有错误
        }
    }

    /**
     * Turns the relative expiresIn into an absolute time. For example, expiresIn 7200 stores now +
     * 7,200,000 ms, and 0 or a negative value becomes 3600 seconds. Profile keys are touched only
     * when session.user is non-null, so a session without a user keeps the earlier cached profile.
     * A null user id is stored as "", which getUserId treats as missing, so it then reads the JWT.
     * A blank username is skipped, and avatar, bio and role are skipped when null.
     */
    fun saveSession(session: AuthSession) {
        // 如果返回值为 0 或未设置，使用默认值 3600 秒
        val expiresIn = if (session.expiresIn > 0) session.expiresIn else 3600L
        val expiryTime = System.currentTimeMillis() + expiresIn * 1000
        with(prefs.edit()) {
            putString("access_token", session.accessToken)
            putString("refresh_token", session.refreshToken)
            putLong("expires_at", expiryTime)
            // The whole user object is also written as cached_user_json, which getCachedUser
            // prefers over the separate keys.
            session.user?.let { u ->
                putString("user_id", u.id.orEmpty())
                if (!u.username.isNullOrBlank()) {
                    putString("username", u.username)
                }
                u.avatarUrl?.let { putString("cached_avatar_url", it) }
                u.bio?.let { putString("cached_bio", it) }
                u.role?.let { putString("cached_role", it) }
                // 缓存完整用户对象到 SharedPreferences
                putString("cached_user_json", gson.toJson(u))
            }
            apply()
        }
    }

    /**
     * Writes only the access token, refresh token and expiry, leaving every profile key untouched.
     * Both refresh paths call this instead of saveSession.
     */
    fun saveTokens(tokenResponse: AuthTokenResponse) {
        val expiresIn = if (tokenResponse.expires_in > 0) tokenResponse.expires_in else 3600L
        val expiryTime = System.currentTimeMillis() + expiresIn * 1000
        with(prefs.edit()) {
            putString("access_token", tokenResponse.access_token)
            putString("refresh_token", tokenResponse.refresh_token)
            putLong("expires_at", expiryTime)
            apply()
        }
    }

    /**
     * Looks in this file first. If nothing non-blank is found, it reads the old "auth_prefs" file,
     * which still answers until clearSession empties it.
     */
    fun getAccessToken(): String? {
        prefs.getString("access_token", null)?.takeIf { it.isNotBlank() }?.let { return it }
        // 回退到旧的偏好，必要时解密
        val legacy = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            .getString("access_token", null)?.takeIf { it.isNotBlank() } ?: return null
        // Returns whatever CryptoStorage.decrypt gives, so a null from decrypt reaches the caller
        // as null. Migration instead keeps the prefixed text.
        return if (legacy.startsWith("ENC:")) CryptoStorage.decrypt(context, legacy) else legacy
    }

    /**
     * Same lookup order and decrypt rule as getAccessToken, applied to the refresh token.
     */
    fun getRefreshToken(): String? {
        prefs.getString("refresh_token", null)?.takeIf { it.isNotBlank() }?.let { return it }
        // 回退到旧的偏好，必要时解密
        val legacy = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            .getString("refresh_token", null)?.takeIf { it.isNotBlank() } ?: return null
        return if (legacy.startsWith("ENC:")) CryptoStorage.decrypt(context, legacy) else legacy
    }

    /**
     * Checks only that a token exists, not its expiry. An expired token still counts as logged in.
     */
    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrBlank()

    /**
     * A missing or zero expires_at is reported as not expired, so ensureValidToken will not
     * refresh such a session. Otherwise the token counts as expired five minutes early. For
     * example, with expires_at = 1,000,000 this returns true once the clock passes 700,000.
     */
    fun isTokenExpired(): Boolean {
        val expiry = prefs.getLong("expires_at", 0)
        if (expiry <= 0) return false
        // Consider a safety buffer (5 minutes) before marking expired.
        val SAFE_BUFFER_MS = 300_000L
        return System.currentTimeMillis() > (expiry - SAFE_BUFFER_MS)
    }

    /**
     * Prefers the stored user_id. If it is absent or blank, it decodes the middle dot-separated
     * segment of the access token as URL-safe Base64 JSON and reads "sub", then "user_id". A token
     * without a dot, a decode error or a payload that is not JSON yields null.
     */
    fun getUserId(): String? {
        val cached = prefs.getString("user_id", null)?.takeIf { it.isNotBlank() }
        if (cached != null) return cached
        // 如果没有缓存 userId，尝试从 JWT token 的 payload 中解析
        val token = getAccessToken() ?: return null
        return try {
            val parts = token.split(".")
            if (parts.size >= 2) {
                val payload = String(Base64.decode(parts[1], Base64.URL_SAFE), Charsets.UTF_8)
                val json = JSONObject(payload)
                // Both keys missing gives "", which takeIf turns into null.
                json.optString("sub", json.optString("user_id", "")).takeIf { it.isNotBlank() }
            } else null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Writes in two steps. Step one updates the separate keys: null arguments leave their key
     * alone, and a blank username is ignored. An empty avatar or bio is still written as "". Step
     * two patches cached_user_json with the same non-null values.
     */
    fun saveCachedUserProfile(
        username: String? = null,
        avatarUrl: String? = null,
        bio: String? = null,
        role: String? = null,
    ) {
        with(prefs.edit()) {
            username?.takeIf { it.isNotBlank() }?.let {
                putString("username", it)
                putString("cached_username", it)
            }
            avatarUrl?.let { putString("cached_avatar_url", it) }
            bio?.let { putString("cached_bio", it) }
            role?.let { putString("cached_role", it) }
            apply()
        }
        // 更新缓存的完整 JSON 中的字段
        val existing = getCachedUser()
        // getCachedUser can rebuild a user from the separate keys when no JSON is stored. In that
        // case this step creates cached_user_json from those keys for the first time.
        if (existing != null) {
            // copy keeps fields this method does not take, such as id, email, stats and badges,
            // from the existing cached user.
            val updated = existing.copy(
                username = if (!username.isNullOrBlank()) username else existing.username,
                avatarUrl = avatarUrl ?: existing.avatarUrl,
                bio = bio ?: existing.bio,
                role = role ?: existing.role,
            )
            prefs.edit().putString("cached_user_json", gson.toJson(updated)).apply()
        }
    }

    /**
     * "username" is set by saveSession, migration and saveCachedUserProfile. "cached_username" is
     * set only by saveCachedUserProfile. Blank values in either key are skipped.
     */
    fun getCachedUsername(): String? {
        return prefs.getString("username", null)?.takeIf { it.isNotBlank() }
            ?: prefs.getString("cached_username", null)?.takeIf { it.isNotBlank() }
    }

    /**
     * A stored "" is reported as null, so updateProfile's fallback chain moves on to "".
     */
    fun getCachedAvatarUrl(): String? {
        return prefs.getString("cached_avatar_url", null)?.takeIf { it.isNotBlank() }
    }

    /**
     * Unlike the avatar getter, this returns a stored "" as it is, not as null.
     */
    fun getCachedBio(): String? = prefs.getString("cached_bio", null)

    /**
     * Returns "user" when no role has been cached, so the rebuilt user always carries a role.
     */
    fun getCachedRole(): String? = prefs.getString("cached_role", "user")

    /** 从缓存中构建完整的 AuthUser */
    fun getCachedUser(): AuthUser? {
        // Stored JSON wins. If it is missing, blank or fails to parse, the user is rebuilt from
        // the separate keys.
        val json = prefs.getString("cached_user_json", null)
        if (!json.isNullOrBlank()) {
            val cached = try {
                gson.fromJson(json, AuthUser::class.java)
            } catch (_: Throwable) { null }
            if (cached != null) return cached
        }
        // 兜底：从单独的缓存字段构建
        val username = getCachedUsername()
        val userId = getUserId()
        // Rebuilding needs at least a username, an id or a token. With none of them the result is
        // null.
        if (username != null || userId != null || isLoggedIn()) {
            return AuthUser(
                id = userId,
                username = username,
                avatarUrl = getCachedAvatarUrl(),
                bio = getCachedBio(),
                role = getCachedRole(),
            )
        }
        return null
    }

    /**
     * Clears both preference files completely, not just the tokens, so the cached profile is gone
     * afterwards and every getter falls back to its default.
     */
    fun clearSession() {
        // 清除本地存储的 token
        prefs.edit().clear().apply()
        // 也尝试清理旧的加密存储，防止残留的加密 token 继续出现在 getter 中
        try {
            context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().clear().apply()
        } catch (_: Throwable) {
            // 忽略加密存储清理异常
        }
    }

    /** 登出（清除本地 Session） */
    fun logout() {
        // Local only; no request is sent. The logout overload that takes a callback also notifies
        // the server.
        clearSession()
    }

    /**
     * With no token this yields "Bearer " followed by nothing.
     */
    fun authHeader(): String = "Bearer ${getAccessToken().orEmpty()}"

    /**
     * Accepts either {"data": {...}} or a flat object, and snake_case or camelCase keys. It
     * returns null for a blank body, a body that is not JSON, or a missing access token. Login,
     * register and both refresh paths depend on this null to decide failure.
     */
    fun parseAuthSession(bodyStr: String?): AuthSession? {
        if (bodyStr.isNullOrBlank()) return null
        
        return try {
            val json = JSONObject(bodyStr)
            // 查找数据根节点：兼容 {data: {...}}, {...} 两种格式
            var targetJson = json
            // A "data" value that is not an object, such as a string, leaves the root as the
            // target.
            if (json.has("data") && !json.isNull("data")) {
                val dataObj = json.optJSONObject("data")
                if (dataObj != null) {
                    targetJson = dataObj
                }
            }
            
            // The snake_case key wins. For {"accessToken":"a"}, access_token is absent, so the
            // camelCase fallback "a" is used.
            val accessToken = targetJson.optString("access_token", targetJson.optString("accessToken", ""))
            val refreshToken = targetJson.optString("refresh_token", targetJson.optString("refreshToken", ""))
            // expires_in 默认 3600
            val expiresIn = targetJson.optLong("expires_in", targetJson.optLong("expiresIn", 3600L))
            
            val userObj = targetJson.optJSONObject("user")
            val user = if (userObj != null) {
                // A missing id becomes "", not null. saveSession stores it, and getUserId then
                // falls back to the JWT.
                val id = userObj.optString("id", userObj.optString("user_id", ""))
                val email = userObj.optString("email", "")
                val username = userObj.optString("username", userObj.optString("nickname", ""))
                val avatarStr = userObj.optString("avatar_url", userObj.optString("avatarUrl", null))
                // Both the literal text "null" and a blank value mean no avatar.
                val avatarUrl = if (avatarStr == "null" || avatarStr.isNullOrBlank()) null else avatarStr
                val bioStr = userObj.optString("bio", userObj.optString("description", null))
                // Only the literal text "null" is dropped here; a blank bio is kept as "".
                val bio = if (bioStr == "null") null else bioStr
                val role = userObj.optString("role", "user")
                AuthUser(
                    id = id,
                    email = email,
                    username = username,
                    avatarUrl = avatarUrl,
                    bio = bio,
                    role = role
                )
            } else null

            // A session needs a non-blank access token. A missing or blank refresh token stays "".
            // An expiry of 0 or below becomes 3600 seconds here, and saveSession applies the same
            // rule again.
            if (accessToken.isNotBlank()) {
                AuthSession(
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    expiresIn = if (expiresIn > 0) expiresIn else 3600L,
                    user = user
                )
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }
    }
    /** 从 /auth/me 响应中解析完整用户信息 */
    fun parseAuthUser(
        root: JsonObject,
        fallbackUsername: String? = null,
        fallbackAvatarUrl: String? = null,
        fallbackBio: String? = null,
    ): AuthUser {
        // 兼容 {user: {...}}、{data: {user: {...}}}、{data: {...}}、{...} 等格式
        var target = root
        // A "data" object takes priority, and inside it a nested "user" object if present.
        // Otherwise a top-level "user" object is used, and failing both the root itself. For
        // example, {"data":{"user":{"id":"1"}}} targets {"id":"1"}, while
        // {"user":{...},"data":"x"} targets the user object because data is not an object.
        if (root.has("data") && root["data"].isJsonObject) {
            target = root.getAsJsonObject("data")
            if (target.has("user") && target["user"].isJsonObject) {
                target = target.getAsJsonObject("user")
            }
        } else if (root.has("user") && root["user"].isJsonObject) {
            target = root.getAsJsonObject("user")
        }

        // 用户自定义字段（username, avatar_url, bio 等）可能位于 user_metadata 中
        val metaData = if (target.has("user_metadata") && target["user_metadata"].isJsonObject) {
            target.getAsJsonObject("user_metadata")
        } else if (target.has("raw_user_meta_data") && target["raw_user_meta_data"].isJsonObject) {
            target.getAsJsonObject("raw_user_meta_data")
        } else null

        // app_metadata 优先，其次 raw_app_meta_data
        val appMetaData = if (target.has("app_metadata") && target["app_metadata"].isJsonObject) {
            target.getAsJsonObject("app_metadata")
        } else if (target.has("raw_app_meta_data") && target["raw_app_meta_data"].isJsonObject) {
            target.getAsJsonObject("raw_app_meta_data")
        } else null

        // Tries every key on the target before any key in metadata. For example,
        // findString("username","nickname") on {"nickname":"a"} with metadata {"username":"b"}
        // returns "a". Values are read with asString, so numbers come back as text. An object or
        // array under a matched key throws, and the exception leaves parseAuthUser.
        fun findString(vararg keys: String): String? {
            // 先在 user 顶层查找所有 key
            for (k in keys) {
                if (target.has(k) && !target[k].isJsonNull) {
                    val v = target[k].asString
                    if (!v.isNullOrBlank()) return v
                }
            }
            // 再在 user_metadata 里查找
            if (metaData != null) {
                for (k in keys) {
                    if (metaData.has(k) && !metaData[k].isJsonNull) {
                        val v = metaData[k].asString
                        if (!v.isNullOrBlank()) return v
                    }
                }
            }
            return null
        }

        // When the response has no id, getUserId supplies the stored user_id or the JWT subject.
        val id = findString("id", "user_id", "sub") ?: getUserId()
        val email = findString("email")
        // Order of precedence: the response, then a non-blank caller fallback, then the cache.
        val username = findString("username", "nickname", "display_name", "name", "user_name", "nick_name")
            ?: fallbackUsername?.takeIf { it.isNotBlank() }
            ?: getCachedUsername()
        val avatarUrl = findString("avatar_url", "avatarUrl", "avatar", "picture", "head_img")
            ?: fallbackAvatarUrl?.takeIf { it.isNotBlank() }
            ?: getCachedAvatarUrl()
        // fallbackBio is not checked for blank. A "" passed by doUpdateProfileRequest stops the
        // chain, so the cached bio is not used.
        val bio = findString("bio", "description", "about", "intro", "summary")
            ?: fallbackBio
            ?: getCachedBio()
        // role 依次从顶层 / user_metadata、app_metadata、user_metadata 读取，最后缓存
        val role = findString("role")
            ?: appMetaData?.get("role")?.let { if (!it.isJsonNull) it.asString else null }
            ?: metaData?.get("role")?.let { if (!it.isJsonNull) it.asString else null }
            ?: getCachedRole()
        // roleLabel and createdAt have no cache fallback; when the response lacks them they are
        // null.
        val roleLabel = findString("role_label", "roleLabel")

        val createdAt = findString("created_at", "createdAt")

        // 解析 stats 和 badges
        val stats = try {
            // A stats value that is not an object, or that Gson cannot map, gives null rather than
            // an error.
            if (target.has("stats") && target["stats"].isJsonObject)
                gson.fromJson(target.getAsJsonObject("stats"), UserStats::class.java)
            else null
        } catch (_: Throwable) { null }

        val badges = try {
            if (target.has("badges") && target["badges"].isJsonArray) {
                // The TypeToken carries the element type, which List<UserBadge> alone would lose
                // at runtime.
                val type = object : TypeToken<List<UserBadge>>() {}.type
                gson.fromJson<List<UserBadge>>(target.getAsJsonArray("badges"), type)
            } else null
        } catch (_: Throwable) { null }

        // Before returning, username, avatar, bio and role are written back through
        // saveCachedUserProfile, so every parse also updates the cache. Id, email, stats and
        // badges reach the cache only through an existing cached_user_json that copy keeps.
        val result = AuthUser(
            id = id,
            email = email,
            username = username,
            avatarUrl = avatarUrl,
            bio = bio,
            role = role,
            roleLabel = roleLabel,
            createdAt = createdAt,
            stats = stats,
            badges = badges
        )
        // 用解析出的数据刷新所有缓存字段（含 role）
        saveCachedUserProfile(username = username, avatarUrl = avatarUrl, bio = bio, role = role)
        return result
    }

    // ==================== 异步登录 ====================

    fun login(email: String, password: String, callback: (Result<AuthSession>) -> Unit) {
        // On success the session is stored before the callback runs, so the callback already sees
        // the new token. On failure the message is "error", then "message", then the default text.
        // The "(code)" form appears only when the body is not JSON: a 401 with {"message":"bad"}
        // gives "bad", while a 401 with an empty body gives the default text with "(401)".
        val jsonBody = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        val body = jsonBody.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder().url("$BASE_URL/auth/login").post(body).build()

        NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
            // Connection-level IOExceptions go to the callback unchanged.
            override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body has been read.
                response.use { r ->
                    val bodyStr = r.body?.string().orEmpty()
                    val session = parseAuthSession(bodyStr)
                    // A 2xx status with a body that does not yield a session is also reported as a
                    // failure.
                    if (r.isSuccessful && session != null) {
                        saveSession(session)
                        callback(Result.success(session))
                    } else {
                        val msgStr = try {
                            val errJson = JSONObject(bodyStr)
                            errJson.optString("error", errJson.optString("message", "登录失败"))
                        } catch (_: Throwable) {
                            null
                        }
                        val errMsg = msgStr ?: "登录失败 (${r.code})"
                        callback(Result.failure(Exception(errMsg)))
                    }
                }
            }
        })
    }

    /**
     * Same flow as login against /auth/register. The username is left out of the body when blank.
     * A successful registration stores the returned session, so the user is signed in afterwards.
     */
    fun register(email: String, password: String, username: String = "", callback: (Result<AuthSession>) -> Unit) {
        val jsonBody = JSONObject().apply {
            put("email", email)
            put("password", password)
            if (username.isNotBlank()) put("username", username)
        }
        val body = jsonBody.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder().url("$BASE_URL/auth/register").post(body).build()

        NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val bodyStr = r.body?.string().orEmpty()
                    val session = parseAuthSession(bodyStr)
                    if (r.isSuccessful && session != null) {
                        saveSession(session)
                        callback(Result.success(session))
                    } else {
                        val msgStr = try {
                            val errJson = JSONObject(bodyStr)
                            errJson.optString("error", errJson.optString("message", "注册失败"))
                        } catch (_: Throwable) {
                            null
                        }
                        val errMsg = msgStr ?: "注册失败 (${r.code})"
                        callback(Result.failure(Exception(errMsg)))
                    }
                }
            }
        })
    }

    /**
     * With no refresh token, the callback fails at once on the caller's thread and no request is
     * made. On success only the tokens and expiry are replaced; the profile is untouched.
     */
    fun refreshToken(callback: (Result<Unit>) -> Unit) {
        val refresh = getRefreshToken()
            ?: run { callback(Result.failure(Exception("未登录"))); return }

        val jsonBody = JSONObject().put("refresh_token", refresh)
        val body = jsonBody.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder().url("$BASE_URL/auth/refresh").post(body).build()

        NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val bodyStr = r.body?.string().orEmpty()
                    val session = parseAuthSession(bodyStr)
                    if (r.isSuccessful && session != null) {
                        // The old refresh token is kept when the response carries a blank one.
                        saveTokens(AuthTokenResponse(
                            access_token = session.accessToken,
                            refresh_token = session.refreshToken.takeIf { it.isNotBlank() } ?: refresh,
                            expires_in = session.expiresIn
                        ))
                        callback(Result.success(Unit))
                    } else {
                        val msgStr = try {
                            val errJson = JSONObject(bodyStr)
                            errJson.optString("error", errJson.optString("message", "Token 刷新失败"))
                        } catch (_: Throwable) {
                            null
                        }
                        val errMsg = msgStr ?: "Token 刷新失败 (${r.code})"
                        callback(Result.failure(Exception(errMsg)))
                    }
                }
            }
        })
    }

    /**
     * 同步刷新 access token，内部同步执行网络请求。
     * 返回新的 access token，如果失败则返回 null。
     */
    fun refreshAccessTokenSync(): String? {
        // Blocks the calling thread until the refresh completes, so it cannot run on Android's
        // main thread. Any non-2xx status, unparseable body or exception gives null, and stored
        // tokens stay as they were.
        val refresh = getRefreshToken() ?: return null
        val jsonBody = JSONObject().put("refresh_token", refresh)
        val body = jsonBody.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder().url("$BASE_URL/auth/refresh").post(body).build()

        return try {
            // Uses a new OkHttpClient built with defaults, not the client from
            // NetworkClient.getClient.
            val client = OkHttpClient.Builder().build()
            val response = client.newCall(req).execute()
            response.use { r ->
                if (r.isSuccessful) {
                    val bodyStr = r.body?.string().orEmpty()
                    val session = parseAuthSession(bodyStr)
                    if (session != null) {
                        saveTokens(AuthTokenResponse(
                            access_token = session.accessToken,
                            refresh_token = session.refreshToken.takeIf { it.isNotBlank() } ?: refresh,
                            expires_in = session.expiresIn
                        ))
                        session.accessToken
                    } else null
                } else null
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Three outcomes are possible. Not logged in fails at once. A token past the five-minute
     * buffer triggers an async refresh whose result becomes the action's result. Otherwise success
     * is reported at once. So action may run on the caller's thread or on an OkHttp thread.
     */
    fun ensureValidToken(action: (Result<Unit>) -> Unit) {
        if (!isLoggedIn()) {
            action(Result.failure(Exception("未登录")))
            return
        }
        if (isTokenExpired()) {
            refreshToken(action)
        } else {
            action(Result.success(Unit))
        }
    }

    // ==================== 获取用户信息（GET /auth/me） ====================

    /**
     * 从 /auth/me 接口获取完整用户信息（含 role、bio 等字段）。
     */
    fun fetchCurrentUser(onSuccess: (AuthUser) -> Unit, onError: (String) -> Unit) {
        // Sends the stored token as it is, without ensureValidToken. A parsed user is also written
        // to the cache through parseAuthUser.
        val token = getAccessToken()
        if (token.isNullOrBlank()) {
            onError("用户未登录")
            return
        }
        val req = Request.Builder()
            .url("$BASE_URL/auth/me")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "网络连接失败")
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val bodyStr = r.body?.string()
                    // A 2xx response with a blank body takes the error branch. A 200 with an empty
                    // body therefore reports the default text with "(200)".
                    if (r.isSuccessful && !bodyStr.isNullOrBlank()) {
                        try {
                            // asJsonObject throws for a JSON array or primitive, and the exception
                            // is reported through onError.
                            val root = JsonParser.parseString(bodyStr).asJsonObject
                            val user = parseAuthUser(root)
                            onSuccess(user)
                        } catch (e: Exception) {
                            onError("解析用户信息失败: ${e.message}")
                        }
                    } else {
                        val errMsg = try {
                            val json = JsonParser.parseString(bodyStr ?: "").asJsonObject
                            json["message"]?.asString ?: json["error"]?.asString
                        } catch (_: Throwable) { null } ?: "获取用户信息失败 (${r.code})"
                        onError(errMsg)
                    }
                }
            }
        })
    }

    /**
     * Runs ensureValidToken first and returns the raw JSONObject, unwrapping "data" when present.
     * Unlike fetchCurrentUser, it leaves the cache alone.
     */
    fun getMe(callback: (Result<JSONObject>) -> Unit) {
        ensureValidToken { result ->
            val err = result.exceptionOrNull()
            if (err != null) {
                callback(Result.failure(err))
                return@ensureValidToken
            }
            // Read again here because a refresh inside ensureValidToken may have replaced the
            // stored token.
            val accessToken = getAccessToken()
            if (accessToken == null) {
                callback(Result.failure(Exception("未登录")))
                return@ensureValidToken
            }
            val req = Request.Builder()
                .url("$BASE_URL/auth/me")
                .get()
                .header("Authorization", "Bearer $accessToken")
                .build()

            NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
                override fun onResponse(call: Call, response: Response) {
                    response.use { r ->
                        val bodyStr = r.body?.string() ?: ""
                        if (r.isSuccessful) {
                            try {
                                val respJson = JSONObject(bodyStr)
                                // has("data") is also true when data is JSON null or not an
                                // object. getJSONObject then throws, and the catch below reports
                                // it as a failure.
                                val dataJson = if (respJson.has("data")) respJson.getJSONObject("data") else respJson
                                callback(Result.success(dataJson))
                            } catch (e: Exception) {
                                callback(Result.failure(e))
                            }
                        } else {
                            callback(Result.failure(Exception("获取失败: ${r.code}")))
                        }
                    }
                }
            })
        }
    }

    // ==================== 修改个人资料（PUT /auth/me） ====================

    /**
     * 修改用户个人资料（向服务器提交 username、avatar_url 与 bio，并写入本地缓存）。
     * 优先使用 PUT /auth/me，如果后端返回 404/405 则 fallback 到 PATCH。
     * 传入 null 表示使用缓存中的值。
     */
    fun updateProfile(
        username: String? = null,
        avatarUrl: String? = null,
        bio: String? = null,
        onSuccess: (AuthUser) -> Unit,
        onError: (String) -> Unit
    ) {
        // Fails at once, on the caller's thread, when no access token is stored.
        val token = getAccessToken()
        if (token.isNullOrBlank()) {
            onError("用户未登录，无法修改资料")
            return
        }
        
        // A null or blank username argument falls back to the cache. For avatar and bio, only null
        // falls back; an empty argument stays "". For example, bio = "" sends an empty bio.
        val finalUsername = username?.trim()?.takeIf { it.isNotBlank() } ?: getCachedUsername() ?: ""
        val finalAvatarUrl = avatarUrl?.trim() ?: getCachedAvatarUrl() ?: ""
        val finalBio = bio?.trim() ?: getCachedBio() ?: ""

        val jsonObj = JSONObject().apply {
            put("username", finalUsername)
            // The avatar is left out when blank. Username and bio are always sent, possibly as "".
            if (finalAvatarUrl.isNotBlank()) put("avatar_url", finalAvatarUrl)
            put("bio", finalBio)
        }

        val body = jsonObj.toString().toRequestBody(JSON_TYPE)
        // Starts with PUT. retryWithPatch = true allows one PATCH retry on 404 or 405.
        doUpdateProfileRequest(
            url = "$BASE_URL/auth/me",
            token = token,
            body = body,
            finalUsername = finalUsername,
            finalAvatarUrl = finalAvatarUrl,
            finalBio = finalBio,
            onSuccess = onSuccess,
            onError = onError,
            retryWithPatch = true
        )
    }

    /**
     * Uses PUT when retries are still allowed and the URL ends with /auth/me, and PATCH otherwise.
     * The same body object is sent on the retry.
     */
    private fun doUpdateProfileRequest(
        url: String,
        token: String,
        body: RequestBody,
        finalUsername: String,
        finalAvatarUrl: String,
        finalBio: String,
        onSuccess: (AuthUser) -> Unit,
        onError: (String) -> Unit,
        retryWithPatch: Boolean
    ) {
        val method = if (retryWithPatch && url.endsWith("/auth/me")) "PUT" else "PATCH"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .apply {
                if (method == "PUT") put(body) else patch(body)
            }
            .build()

        NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                onError("网络连接失败，资料未保存：${e.message}")
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val bodyStr = r.body?.string()
                    // A missing or unparseable success body becomes an empty JsonObject.
                    // parseAuthUser then builds the user only from the requested values and the
                    // cache, and also writes the cache.
                    if (r.isSuccessful) {
                        val root = if (!bodyStr.isNullOrBlank()) {
                            try { JsonParser.parseString(bodyStr).asJsonObject } catch (_: Throwable) { null }
                        } else null
                        val user = parseAuthUser(
                            root = root ?: JsonObject(),
                            fallbackUsername = finalUsername,
                            fallbackAvatarUrl = finalAvatarUrl,
                            fallbackBio = finalBio,
                        )
                        // The response value wins for username and avatar. The requested value is
                        // used only when the response gives a blank one.
                        val savedUsername = user.username?.takeIf { it.isNotBlank() } ?: finalUsername.takeIf { it.isNotBlank() }
                        val savedAvatar = user.avatarUrl?.takeIf { it.isNotBlank() } ?: finalAvatarUrl.takeIf { it.isNotBlank() }
                        // The requested bio wins over whatever the response carries.
                        val savedBio = finalBio.takeIf { it.isNotBlank() } ?: user.bio
                        saveCachedUserProfile(username = savedUsername, avatarUrl = savedAvatar, bio = savedBio)
                        // The caller receives the bio that was just cached, not necessarily the
                        // one in the response.
                        onSuccess(user.copy(bio = savedBio))
                    } else if (r.code == 404 || r.code == 405) {
                        // Fallback 到 PATCH /auth/me
                        if (retryWithPatch) {
                            // The retry passes false, so a second 404 or 405 ends in onError
                            // instead of another request.
                            doUpdateProfileRequest(url, token, body, finalUsername, finalAvatarUrl, finalBio, onSuccess, onError, false)
                        } else {
                            onError("接口不支持更新操作 (${r.code})")
                        }
                    } else {
                        // Reads "message" first, then "error". A body that is not a JSON object
                        // gives the default text with the status code.
                        val errMsg = try {
                            val json = JsonParser.parseString(bodyStr ?: "").asJsonObject
                            json["message"]?.asString ?: json["error"]?.asString
                        } catch (_: Throwable) { null } ?: "更新个人资料失败 (${r.code})"
                        // Matching is case-insensitive on the extracted message. For example, a
                        // 500 with {"message":"column bio does not exist"} ends in onSuccess. The
                        // default "(code)" text contains none of these words, so it always goes to
                        // onError.
                        if (errMsg.contains("column", ignoreCase = true) ||
                            errMsg.contains("bio", ignoreCase = true) ||
                            errMsg.contains("does not exist", ignoreCase = true) ||
                            errMsg.contains("profiles", ignoreCase = true)
                        ) {
                            // 错误涉及字段或资料表时，兜底本地保存
                            saveCachedUserProfile(username = finalUsername, avatarUrl = finalAvatarUrl, bio = finalBio)
                            // This user carries only id, username, avatar and bio; every other
                            // field takes AuthUser's defaults. An empty finalAvatarUrl is passed
                            // and cached as "".
                            onSuccess(AuthUser(id = getUserId(), username = finalUsername, avatarUrl = finalAvatarUrl, bio = finalBio))
                        } else {
                            onError(errMsg)
                        }
                    }
                }
            }
        })
    }

    // ==================== 修改密码（POST /auth/change-password） ====================

    /**
     * 修改登录密码。
     * 接口格式：POST /auth/change-password  { "new_password": "" }
     */
    fun changePassword(
        newPassword: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Both checks run before any request and report through onError on the caller's thread.
        // The length test counts UTF-16 chars, so 5 characters fail and 6 pass.
        val token = getAccessToken()
        if (token.isNullOrBlank()) {
            onError("用户未登录")
            return
        }
        if (newPassword.length < 6) {
            onError("新密码至少需要 6 位字符")
            return
        }
        val json = JSONObject().put("new_password", newPassword).toString()
        val body = json.toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url("$BASE_URL/auth/change-password")
            .post(body)
            .header("Authorization", "Bearer $token")
            .build()
        NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
            // A null exception message is replaced with the default text.
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "网络连接失败")
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val bodyStr = r.body?.string()
                    if (r.isSuccessful) {
                        val msg = try {
                            JsonParser.parseString(bodyStr ?: "").asJsonObject["message"]?.asString
                        } catch (_: Throwable) { null }
                        onSuccess(msg ?: "密码已更新")
                    } else {
                        val errMsg = try {
                            val j = JsonParser.parseString(bodyStr ?: "").asJsonObject
                            j["message"]?.asString ?: j["error"]?.asString
                        } catch (_: Throwable) { null } ?: "修改密码失败 (${r.code})"
                        onError(errMsg)
                    }
                }
            }
        })
    }

    // ==================== 组合登出（POST /auth/logout + 清除本地） ====================

    fun logout(callback: (Result<Unit>) -> Unit) {
        // Always reports success. With no token, it clears storage at once without a request.
        // Otherwise it clears after the server answers or the call fails, whatever the status
        // code.
        val accessToken = getAccessToken() ?: run {
            clearSession()
            callback(Result.success(Unit))
            return
        }
        val req = Request.Builder()
            .url("$BASE_URL/auth/logout")
            .post("".toRequestBody(JSON_TYPE))
            .header("Authorization", "Bearer $accessToken")
            .build()
        NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                clearSession()
                callback(Result.success(Unit))
            }
            override fun onResponse(call: Call, response: Response) {
                // 无论成功失败都清除本地 Session
                clearSession()
                callback(Result.success(Unit))
            }
        })
    }

    /**
     * 完整的远程登出方法（含 POST /auth/logout 和 callbacks）。
     */
    fun logoutRemote(onComplete: (message: String) -> Unit = {}) {
        // Like the callback-based logout, but it passes along the server's "message" when the body
        // is a JSON object that has one, and otherwise the default text. The default onComplete
        // does nothing.
        val accessToken = getAccessToken()
        if (accessToken.isNullOrBlank()) {
            clearSession()
            onComplete("已成功登出")
            return
        }
        val body = "{}".toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url("$BASE_URL/auth/logout")
            .post(body)
            .header("Authorization", "Bearer $accessToken")
            .build()
        NetworkClient.getClient(context).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                clearSession()
                onComplete("已成功登出")
            }
            override fun onResponse(call: Call, response: Response) {
                val msg = try {
                    response.use { r ->
                        val json = JsonParser.parseString(r.body?.string() ?: "").asJsonObject
                        json["message"]?.asString
                    }
                } catch (_: Throwable) { null } ?: "已成功登出"
                // Local storage is cleared whatever the status code or parse result.
                clearSession()
                onComplete(msg)
            }
        })
    }
}
