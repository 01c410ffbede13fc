package com.eltetor.zhshop

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.stub.StandIn
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 用户榜：上传/审核/赞助三个榜单，管理员长按设置注释。 */
class LeaderboardTest : StandInTest() {

    // 与 MainActivity 相同：extra_type 为首页所选的榜单
    private fun open(tab: String): LeaderboardActivity = Robolectric.buildActivity(LeaderboardActivity::class.java,
        Intent(app, LeaderboardActivity::class.java).putExtra("extra_type", tab)).setup().get()

    private fun LeaderboardActivity.list() = findViewById<RecyclerView>(R.id.leaderboardRecyclerView)

    /** 等到新一次加载的结果上屏，返回每行的「名次 名字 指标」。 */
    private fun LeaderboardActivity.rowsAfter(before: Any? = list().adapter, action: () -> Unit = {}): List<String> {
        action()
        // Each load sets a new adapter, so a changed adapter means fresh data; equal child and
        // item counts mean every row is laid out.
        waitUntil { list().adapter !== before && list().childCount == list().adapter!!.itemCount }
        return (0 until list().childCount).map { i ->
            val row = list().getChildAt(i)
            // For example "1 alice 3 款": rank, name and metric joined by single spaces.
            listOf(R.id.rankText, R.id.userName, R.id.metricText).joinToString(" ") { row.findViewById<TextView>(it).text }
        }
    }

    /**
     * Gson turns the pairs into a JsonObject whose keys are the pair names; nested maps become
     * nested objects.
     */
    private fun put(collection: String, vararg fields: Pair<String, Any>) =
        StandIn.store.add(collection, StandIn.gson.toJsonTree(mapOf(*fields)) as JsonObject)

    @Test
    fun theThreeTabsShowTheStandInsRankingInOrder() {
        // With alice's two existing apps, this one makes the 3 shown in the upload tab.
        put("apps", "name" to "秒表", "uploader" to mapOf("user_id" to "u-alice", "username" to "alice"))
        put("users", "id" to "u-bob", "username" to "bob", "role" to "admin")
        // Only approved updates count: u-admin reviewed 2, bob 1; the pending one has no reviewer
        // and is left out.
        listOf("u-admin", "u-bob", "u-admin").forEach { put("version_updates", "status" to "approved", "reviewed_by" to it) }
        put("version_updates", "status" to "pending")
        // Approved amounts are summed per user: alice 20 + 30 = 50, the admin's 12.5 shows as
        // "12.50"; bob's pending 100 is left out.
        put("sponsor_applications", "user_id" to "u-admin", "amount" to 12.5, "status" to "approved")
        put("sponsor_applications", "user_id" to "u-alice", "amount" to 20, "status" to "approved")
        put("sponsor_applications", "user_id" to "u-alice", "amount" to 30, "status" to "approved")
        put("sponsor_applications", "user_id" to "u-bob", "amount" to 100, "status" to "pending")

        val screen = open("upload")
        // before = null accepts the first adapter that is set, since none may exist yet.
        assertEquals(listOf("1 alice 3 款", "2 管理员 2 款"), screen.rowsAfter(before = null))
        // The sponsor button is hidden on the upload tab.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnSponsor).visibility)
        assertEquals(listOf("1 管理员 2 次", "2 bob 1 次"), screen.rowsAfter { screen.findViewById<View>(R.id.tabReview).performClick() })
        assertEquals(listOf("1 alice 50 元", "2 管理员 12.50 元"), screen.rowsAfter { screen.findViewById<View>(R.id.tabSponsor).performClick() })

        screen.findViewById<View>(R.id.btnSponsor).performClick()
        assertEquals(SponsorApplyActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.list().getChildAt(0).performClick()
        // Tapping a row opens a dialog rather than a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun onlyAnAdminsAnnotationShowsInTheRanking() {
        signIn()
        val screen = open("upload")
        waitUntil { screen.list().childCount == 2 }
        fun annotate(note: String) {
            screen.list().getChildAt(1).performLongClick()
            val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(note)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Flushes the click's posted work before the caller waits for the toast.
            shadowOf(Looper.getMainLooper()).idle()
        }
        annotate("冒充")
        // alice is not an admin, so the request is refused and the toast includes the 403 code.
        waitUntil { ShadowToast.getTextOfLatestToast() == "仅超级管理员可设置注释 (403)" }

        // The same screen is reused after signing in as admin.
        signIn("admin@zhshop.test", "admin123")
        annotate("元老开发者")
        waitUntil { ShadowToast.getTextOfLatestToast() == "注释更新成功" }
        val note = { screen.list().getChildAt(1).findViewById<TextView>(R.id.userNote) }
        waitUntil { note().visibility == View.VISIBLE }
        assertEquals("元老开发者", note().text.toString())
        // Only the annotated row shows a note; row 0 keeps it GONE.
        assertEquals(View.GONE, screen.list().getChildAt(0).findViewById<View>(R.id.userNote).visibility)
    }
}
