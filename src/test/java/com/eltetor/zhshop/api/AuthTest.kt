package com.eltetor.zhshop.api

import com.eltetor.zhshop.StandInTest
import com.eltetor.zhshop.model.AuthUser
import com.eltetor.zhshop.security.ForceUpdateGuard
import com.eltetor.zhshop.stub.StandIn
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class AuthTest : StandInTest() {

    @Test
    fun loginRegisterAndRefreshGoThroughTheRealClient() {
        val auth = signIn()
        assertEquals("u-alice", auth.getUserId())
        assertEquals("alice", auth.getCachedUsername())

        val before = auth.getAccessToken()
        var refreshed: Result<Unit>? = null
        auth.refreshToken { refreshed = it }
        waitUntil { refreshed != null }
        assertTrue(refreshed!!.isSuccess)
        // A refresh must issue a new access token.
        assertNotEquals(before, auth.getAccessToken())

        var registered: Result<*>? = null
        AuthManager(app).register("carol@zhshop.test", "carol123") { registered = it }
        waitUntil { registered != null }
        assertTrue(registered!!.isSuccess)
        // The cached username is shared by all AuthManager instances, so registering switches the
        // first one to carol as well. The username is the part of the email before the @.
        assertEquals("carol", auth.getCachedUsername())
        assertTrue(StandIn.store.all("users").any { it.get("email").asString == "carol@zhshop.test" })
    }

    @Test
    fun wrongPasswordGivesTheServersMessageAndStoresNothing() {
        val auth = AuthManager(app)
        var result: Result<*>? = null
        auth.login("alice@zhshop.test", "nope") { result = it }
        waitUntil { result != null }
        assertEquals("邮箱或密码错误", result!!.exceptionOrNull()?.message)
        assertFalse(auth.isLoggedIn())
        // A failed login leaves no refresh token behind.
        assertNull(auth.getRefreshToken())
    }

    @Test
    fun a401MakesTheInterceptorRefreshAndRetryOnce() {
        val auth = signIn()
        val refresh = auth.getRefreshToken()
        // 访问令牌失效（签名不对），刷新令牌仍有效
        app.getSharedPreferences("zhshop_auth", 0).edit().putString("access_token", "x.y.z").commit()

        var user: AuthUser? = null
        auth.fetchCurrentUser({ user = it }, { throw AssertionError(it) })
        waitUntil { user != null }
        assertEquals("alice@zhshop.test", user!!.email)
        assertNotEquals("x.y.z", auth.getAccessToken())
        // Refreshing also replaces the refresh token.
        assertNotEquals(refresh, auth.getRefreshToken())
    }

    @Test
    fun theForcedUpdateLockLetsOnlyUpdateAndDownloadCallsThrough() {
        // Locks without running any check; StandInTest clears the lock before the next test.
        ForceUpdateGuard.lockForUpdate()
        val client = NetworkClient.getClient(app)
        val blocked = runCatching {
            client.newCall(Request.Builder().url("${NetworkClient.BASE_URL}/announcements").build()).execute()
        }.exceptionOrNull()
        assertTrue(blocked is IOException)
        assertEquals("Force update required. App locked.", blocked!!.message)

        // 下载地址放行（即使服务端没有该接口，请求也已发出）
        val passed = client.newCall(Request.Builder().url("${NetworkClient.BASE_URL}/android/apps/a-timer/download").build()).execute()
        // Only the absence of an exception is tested; closing frees the connection.
        passed.close()
    }
}
