package com.eltetor.zhshop

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.stub.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** 首页：应用、Banner、工具栏各自打开的界面。 */
class HomeTest : StandInTest() {

    /**
     * Runs pending main-looper work so posted UI updates land before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** 已走完引导，从桌面启动首页，等首页的请求都回来。 */
    private fun home(): MainActivity {
        // Without this flag, the launcher start goes to onboarding instead of the home list.
        app.getSharedPreferences("app_settings_prefs", 0).edit().putBoolean("onboarding_completed", true).commit()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Waits until no OkHttp call is running; idle() then lets their callbacks reach the list.
        waitUntil { NetworkClient.getClient(app).dispatcher.runningCallsCount() == 0 }
        idle()
        // Starts queued during setup are dropped, so opened() sees only the screen from the click
        // under test.
        shadowOf(home).clearNextStartedActivities()
        return home
    }

    /**
     * Scrolls first because RecyclerView only binds holders near the viewport; otherwise the
     * holder is null and !! throws.
     */
    private fun MainActivity.row(position: Int): View = findViewById<RecyclerView>(R.id.recyclerView).let {
        it.scrollToPosition(position)
        idle()
        it.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun MainActivity.opened(): String = shadowOf(this).nextStartedActivity.component!!.className

    @Test
    fun theInternalForumBannerOpensTheForumAndAnAppItsDetail() {
        val home = home()
        // 替身后端的第一条 Banner 链接是 internal:forum
        val pager = home.row(1).findViewById<ViewPager2>(R.id.bannerPager)
        // The only child of ViewPager2 is its inner RecyclerView; the holder at position 0 is the
        // first banner page.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("社区活动周", page.findViewById<TextView>(R.id.bannerTitle).text.toString())
        page.performClick()
        assertEquals(ForumCategoryActivity::class.java.name, home.opened())

        // The app row's position is not fixed, so every row is visited; rows without appName drop
        // out through the null-safe check.
        val rows = (0 until home.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount).map { home.row(it) }
        rows.first { it.findViewById<TextView>(R.id.appName)?.text == "表盘贪吃蛇" }.performClick()
        val detail = shadowOf(home).nextStartedActivity
        assertEquals(AppDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("a-snake", detail.getStringExtra("EXTRA_APP_ID"))
    }

    @Test
    fun eachToolbarItemOpensItsScreenAndTheLogoStartsTheGame() {
        val home = home()
        val header = home.row(0)
        val toolbar = header.findViewById<ViewGroup>(R.id.toolbarContainer)
        // Each click starts one screen, which is read at once, so the list keeps the toolbar's
        // child order.
        val opened = (0 until toolbar.childCount).map {
            toolbar.getChildAt(it).performClick()
            home.opened().substringAfterLast('.')
        }
        assertEquals(listOf("SearchActivity", "ForumCategoryActivity", "CategoryActivity", "ProfileActivity",
            "LeaderboardActivity", "ChatListActivity", "RejectedAppsActivity", "UploadAppActivity", "FavoritesActivity",
            "NotificationActivity", "SettingsActivity", "ToolbarCustomizeActivity"), opened)

        // A long press on the logo, not a tap, starts the game service.
        header.findViewById<View>(R.id.headerLogo).performLongClick()
        assertEquals(NotificationGameService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /** 启动时的完整性抽查在后台运行；这里没有 classes.dex，算严重风险：上报后结束进程。 */
    @Test
    fun theStartsIntegrityCheckReportsACriticalRiskAndEndsTheProcess() {
        home()
        // The check runs in the background, so the report can arrive after home() returns.
        waitUntil { StandIn.store.all("security_reports").isNotEmpty() }
        val report = StandIn.store.all("security_reports").single()
        assertEquals("security_check", report.get("type").asString)
        assertTrue(report.getAsJsonArray("reasons").any { it.asString == "dex_not_intact" })
        // The process is killed after the report, so it is awaited separately.
        waitUntil { ShadowProcess.wasKilled(android.os.Process.myPid()) }
    }
}
