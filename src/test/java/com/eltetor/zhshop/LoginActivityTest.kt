package com.eltetor.zhshop

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.NotificationScheduler
import com.eltetor.zhshop.service.ChatStandbyService
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 登录 / 注册（其他页面把未登录用户送到这里，不带 extra）。 */
class LoginActivityTest : StandInTest() {

    private fun open(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()

    private fun LoginActivity.submit(email: String, password: String) {
        findViewById<EditText>(R.id.emailInput).setText(email)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    /**
     * The poll is unique work under this name, so single() also checks that it was not enqueued
     * twice.
     */
    private fun polls(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("zhshop_notification_poll").get()

    @Test
    fun logInKeepsTheSessionAndSchedulesPolling() {
        val login = open()
        login.submit("alice@zhshop.test", "alice123")
        waitUntil { login.isFinishing }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        // A new AuthManager instance sees the user, so the session outlives the login screen.
        assertEquals("u-alice", AuthManager(app).getUserId())
        assertEquals("alice", AuthManager(app).getCachedUsername())
        assertEquals(WorkInfo.State.ENQUEUED, polls().single().state)
        // A successful login also starts ChatStandbyService.
        assertEquals(ChatStandbyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // 开机广播：已登录时重新调度
        NotificationScheduler.cancel(app)
        // Polling is cancelled first, so an ENQUEUED poll afterwards can only come from the boot
        // broadcast.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { polls().any { it.state == WorkInfo.State.ENQUEUED } }
    }

    @Test
    fun registerCreatesTheAccountAndSignsIn() {
        val login = open()
        login.findViewById<TextView>(R.id.toggleMode).performClick()
        // The toggle switches to register mode; the button text shows that the switch took effect.
        assertEquals("立即注册", login.findViewById<Button>(R.id.loginButton).text)
        login.submit("carol@zhshop.test", "carol123")
        waitUntil { login.isFinishing }
        assertEquals("注册成功，已自动登录", ShadowToast.getTextOfLatestToast())
        // single() fails if registering made no user or a duplicate for this email.
        val carol = StandIn.store.all("users").single { it.s("email") == "carol@zhshop.test" }
        assertEquals(carol.s("id"), AuthManager(app).getUserId())
        assertEquals("carol", carol.s("username"))
        assertEquals(WorkInfo.State.ENQUEUED, polls().single().state)
    }

    @Test
    fun aWrongPasswordOrAnEmptyFieldIsRefused() {
        val login = open()
        login.submit("alice@zhshop.test", "wrong-password")
        waitUntil { ShadowToast.getTextOfLatestToast() == "邮箱或密码错误" }
        // A refused login keeps the screen open, stores no session and schedules no polling.
        assertFalse(login.isFinishing)
        assertFalse(AuthManager(app).isLoggedIn())
        assertTrue(polls().isEmpty())

        // 空字段由页面自己拦下，不发请求
        login.submit("alice@zhshop.test", "  ")
        // A password of only spaces counts as empty; the toast shows without waiting because no
        // request is made.
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast())
        // The button stays enabled so the user can try again.
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
        assertFalse(AuthManager(app).isLoggedIn())
    }
}
