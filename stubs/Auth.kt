// Stand-in backend: accounts and JWT-like tokens (register, login, refresh, me, change-password, logout).
package com.eltetor.zhshop.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Access tokens are header.payload.sig (HMAC-SHA256, payload {"sub","iat","exp"}); refresh tokens are random. */
class Tokens {
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    private val refresh = ConcurrentHashMap<String, String>()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun clear() {
        revoked.clear()
        refresh.clear()
    }

    fun issue(userId: String, ttlSeconds: Long = 3600): JsonObject {
        val nowSec = System.currentTimeMillis() / 1000
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(StandIn.gson.toJson(mapOf("sub" to userId, "iat" to nowSec, "exp" to nowSec + ttlSeconds, "jti" to StandIn.store.nextId("t"))).toByteArray())
        val access = "$header.$payload.${sign("$header.$payload")}"
        val refreshToken = ByteArray(24).also { SecureRandom().nextBytes(it) }.let { b64.encodeToString(it) }
        refresh[refreshToken] = userId
        return JsonObject().apply {
            addProperty("access_token", access)
            addProperty("refresh_token", refreshToken)
            addProperty("expires_in", ttlSeconds)
        }
    }

    fun userOf(token: String?): String? {
        if (token.isNullOrBlank() || token in revoked) return null
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val payload = runCatching { StandIn.gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java) }.getOrNull() ?: return null
        if ((payload.get("exp")?.asLong ?: 0) < System.currentTimeMillis() / 1000) return null
        return payload.s("sub")
    }

    /** Exchanges a refresh token for a new pair; the old refresh token is spent. */
    fun refresh(token: String?): String? = token?.let { refresh.remove(it) }

    fun revoke(access: String?) {
        access?.let { revoked.add(it) }
    }

    fun revokeAllOf(userId: String) {
        refresh.entries.removeIf { it.value == userId }
    }

    private fun sign(data: String): String =
        b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))
}

/** The signed-in user, or 401. */
fun Call.requireUser(): JsonObject = user() ?: fail(401, "未登录或登录已过期")

/** The signed-in admin, or 403. */
fun Call.requireAdmin(): JsonObject = requireUser().also { if (it.s("role") != "admin") fail(403, "需要管理员权限") }

/** A user as the app reads it: no password, with stats counted from the store. */
fun publicUser(user: JsonObject): JsonObject = user.deepCopy().apply {
    remove("password")
    val id = user.s("id")
    val stats = getAsJsonObject("stats") ?: JsonObject()
    stats.addProperty("apps_published", StandIn.store.all("apps").count { it.getAsJsonObject("uploader")?.s("user_id") == id })
    stats.addProperty("forum_posts", StandIn.store.all("forum_posts").count { it.s("author_id") == id })
    for (key in listOf("forum_points", "checkin_streak", "reply_count")) if (!stats.has(key)) stats.addProperty(key, 0)
    add("stats", stats)
    if (!has("badges")) add("badges", JsonArray())
}

private fun session(user: JsonObject): JsonObject =
    StandIn.tokens.issue(user.s("id")!!).apply { add("user", publicUser(user)) }

fun StandIn.authRoutes() {
    route("POST", "/auth/register") { call ->
        val email = call.str("email")?.trim().orEmpty()
        val password = call.str("password").orEmpty()
        if (!email.contains('@')) fail(400, "邮箱格式不正确")
        if (password.length < 6) fail(400, "密码至少需要 6 位")
        if (store.all("users").any { it.s("email").equals(email, ignoreCase = true) }) fail(409, "该邮箱已注册")
        val user = store.add("users", JsonObject().apply {
            addProperty("email", email)
            addProperty("password", password)
            addProperty("username", call.str("username")?.takeIf { it.isNotBlank() } ?: email.substringBefore('@'))
            addProperty("role", "user")
            addProperty("bio", "")
        })
        ok(session(user), "注册成功")
    }
    route("POST", "/auth/login") { call ->
        val email = call.str("email")?.trim().orEmpty()
        val user = store.all("users").firstOrNull { it.s("email").equals(email, ignoreCase = true) }
        if (user == null || user.s("password") != call.str("password")) fail(401, "邮箱或密码错误")
        ok(session(user), "登录成功")
    }
    route("POST", "/auth/refresh") { call ->
        val userId = tokens.refresh(call.str("refresh_token")) ?: fail(401, "刷新令牌无效")
        ok(tokens.issue(userId))
    }
    route("GET", "/auth/me") { call -> ok(JsonObject().apply { add("user", publicUser(call.requireUser())) }) }
    for (method in listOf("PUT", "PATCH")) route(method, "/auth/me") { call ->
        val user = call.requireUser()
        for (key in listOf("username", "avatar_url", "bio")) call.str(key)?.let { user.addProperty(key, it) }
        ok(JsonObject().apply { add("user", publicUser(user)) }, "资料已更新")
    }
    route("POST", "/auth/change-password") { call ->
        val user = call.requireUser()
        val password = call.str("new_password").orEmpty()
        if (password.length < 6) fail(400, "密码至少需要 6 位")
        user.addProperty("password", password)
        ok(null, "密码已更新")
    }
    route("POST", "/auth/logout") { call ->
        call.userId?.let { tokens.revokeAllOf(it) }
        tokens.revoke(call.header("Authorization")?.removePrefix("Bearer ")?.trim())
        ok(null, "已成功登出")
    }
}
