package com.eltetor.zhshop

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.NotificationScheduler
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 个人页（资料、编辑资料、修改密码、退出登录、管理员入口、去登录）。 */
class ProfileActivityTest : StandInTest() {

    // 与 MainActivity 相同：不带 extra 的普通 Intent
    private fun open(): ActivityController<ProfileActivity> =
        Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)).setup()

    private fun ProfileActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.profileRecyclerView)
        var holder: RecyclerView.ViewHolder? = null
        // 同一轮里到达的整表刷新会吞掉滚动请求，取不到就再滚一次
        waitUntil {
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idle()
            holder = list.findViewHolderForAdapterPosition(position)
            holder != null
        }
        return holder!!.itemView
    }

    /**
     * Row 0 is the header; the action rows follow it.
     */
    private fun ProfileActivity.header(id: Int): String = row(0).findViewById<TextView>(id).text.toString()

    /**
     * Action rows start at 1, and each row's label is its button text.
     */
    private fun ProfileActivity.actions(): List<String> =
        (1 until findViewById<RecyclerView>(R.id.profileRecyclerView).adapter!!.itemCount)
            .map { row(it).findViewById<Button>(R.id.actionButton).text.toString() }

    /** 点击标题为 [title] 的操作行，返回它启动的页面（没有则为 null）。 */
    private fun ProfileActivity.tap(title: String): Intent? {
        // +1 skips the header; an unknown title gives indexOf -1, which lands on the header, where
        // no actionButton exists.
        row(actions().indexOf(title) + 1).findViewById<Button>(R.id.actionButton).performClick()
        // Null when the tap opened a dialog instead of a screen.
        return shadowOf(this).nextStartedActivity
    }

    private fun login(email: String, password: String): Result<*> {
        var result: Result<*>? = null
        // Login runs asynchronously; the result lets both success and failure be checked.
        AuthManager(app).login(email, password) { result = it }
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun signedInTheHeaderShowsTheUserAndTheStatsCountedByTheStandIn() {
        signIn()
        val profile = open().get()
        // The stats layout becomes visible only after the counts arrive.
        waitUntil { profile.row(0).findViewById<View>(R.id.userStatsLayout).visibility == View.VISIBLE }
        assertEquals("alice", profile.header(R.id.userName))
        assertEquals("alice@zhshop.test", profile.header(R.id.userEmail))
        assertEquals("手表应用爱好者", profile.header(R.id.userBio))
        // 种子里 alice 上传了 2 个应用、发了 2 个帖子
        assertEquals("2", profile.header(R.id.statApps))
        assertEquals("2", profile.header(R.id.statPosts))
    }

    @Test
    fun aBioEditedInEditProfileActivityIsStoredAndShownOnReturn() {
        signIn()
        val controller = open()
        val profile = controller.get()
        // The intent is only recorded, so the edit screen is built from it here.
        val intent = profile.tap("编辑个人资料")!!
        assertEquals(EditProfileActivity::class.java.name, intent.component!!.className)

        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, intent).setup().get()
        // The edit screen loads the profile asynchronously; the email shows once it is loaded,
        // before the bio is edited.
        waitUntil { edit.findViewById<TextView>(R.id.tvAccountEmail).text == "alice@zhshop.test" }
        assertEquals("手表应用爱好者", edit.findViewById<EditText>(R.id.editBio).text.toString())
        edit.findViewById<EditText>(R.id.editBio).setText("只用圆形表盘")
        edit.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { edit.isFinishing }
        assertEquals("只用圆形表盘", StandIn.store.find("users", "u-alice")!!.s("bio"))

        // The profile reloads on resume, so pause and resume act as returning from the edit
        // screen.
        controller.pause().resume()
        waitUntil { profile.header(R.id.userBio) == "只用圆形表盘" }
    }

    @Test
    fun aChangedPasswordLogsInAndTheOldOneNoLonger() {
        signIn()
        val profile = open().get()
        // This opens a dialog, not a screen, so the returned intent is ignored.
        profile.tap("修改密码")
        val dialog = ShadowDialog.getLatestDialog()
        val confirm = dialog.findViewById<Button>(R.id.btnConfirm)
        dialog.findViewById<EditText>(R.id.newPasswordInput).setText("wrist2025")
        dialog.findViewById<EditText>(R.id.confirmPasswordInput).setText("wrist2026")
        // A mismatch is refused inside the dialog, which stays open.
        confirm.performClick()
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<EditText>(R.id.confirmPasswordInput).setText("wrist2025")
        confirm.performClick()
        waitUntil { !dialog.isShowing }
        assertEquals("密码已更新", ShadowToast.getTextOfLatestToast())
        assertTrue(login("alice@zhshop.test", "wrist2025").isSuccess)
        assertFalse(login("alice@zhshop.test", "alice123").isSuccess)
    }

    @Test
    fun logOutClearsTheSessionRevokesTheTokenAndCancelsPolling() {
        // The token is kept so its revocation can be checked after logout.
        val token = signIn().getAccessToken()
        // Polling is scheduled by hand so that its cancellation can be observed.
        NotificationScheduler.schedule(app)
        val profile = open().get()
        profile.tap("退出登录")
        waitUntil { profile.isFinishing }
        assertEquals("已成功登出", ShadowToast.getTextOfLatestToast())
        assertNull(AuthManager(app).getAccessToken())
        assertNull(StandIn.tokens.userOf(token))
        // all() is also true for an empty list, so this holds when no work was recorded.
        waitUntil {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("zhshop_notification_poll").get()
                .all { it.state == WorkInfo.State.CANCELLED }
        }
    }

    @Test
    fun onlyAnAdminSeesTheVersionReviewAction() {
        val review = "📋 版本更新审核 (管理员)"
        signIn()
        val alice = open().get()
        // Waits for the header to load, so a missing action means it is hidden, not just loaded
        // late.
        waitUntil { alice.row(0).findViewById<View>(R.id.userStatsLayout).visibility == View.VISIBLE }
        assertFalse(review in alice.actions())

        // After switching to the admin account, a new screen is opened.
        signIn("admin@zhshop.test", "admin123")
        val admin = open().get()
        waitUntil { review in admin.actions() }
        assertEquals(AdminVersionReviewActivity::class.java.name, admin.tap(review)!!.component!!.className)
    }

    @Test
    fun signedOutTheProfileOffersLoginWhichOpensLoginActivity() {
        val profile = open().get()
        assertEquals("未登录", profile.header(R.id.userName))
        // Signed out, only these three actions are offered.
        assertEquals(listOf("去登录", "设置", "关于 zhshop"), profile.actions())
        assertEquals(LoginActivity::class.java.name, profile.tap("去登录")!!.component!!.className)
    }
}
