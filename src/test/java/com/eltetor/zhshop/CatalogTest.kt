package com.eltetor.zhshop

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.api.FavoritesManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.stub.StandIn
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 分类与应用列表、搜索、应用详情（点赞、举报、截图、开发者）、收藏。 */
class CatalogTest : StandInTest() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** 依次滚到每一行，返回各行的根视图。 */
    private fun RecyclerView.rows(): List<View> = (0 until adapter!!.itemCount).map {
        scrollToPosition(it)
        idle()
        findViewHolderForAdapterPosition(it)!!.itemView
    }

    private fun RecyclerView.appNames() = rows().mapNotNull { it.findViewById<TextView>(R.id.appName)?.text?.toString() }

    private fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun storedApp(id: String) = StandIn.store.find("apps", id)!!

    /** 与 AppListActivity / FavoritesActivity 相同：应用 id 加整条 JSON。 */
    private fun openDetail(id: String = "a-timer"): AppDetailActivity {
        val intent = Intent(app, AppDetailActivity::class.java)
            .putExtra("EXTRA_APP_ID", id)
            .putExtra("EXTRA_APP_JSON", Gson().toJson(Gson().fromJson(storedApp(id), AppItem::class.java)))
        val detail = Robolectric.buildActivity(AppDetailActivity::class.java, intent).setup().get()
        // 等详情与点赞状态的请求都回来，点击才按服务器的状态走
        waitUntil { NetworkClient.getClient(app).dispatcher.runningCallsCount() == 0 }
        idle()
        return detail
    }

    private fun AppDetailActivity.list() = findViewById<RecyclerView>(R.id.detailRecyclerView)

    private fun AppDetailActivity.header() = list().rows().first()

    @Test
    fun pickingACategoryListsOnlyItsApps() {
        val categories = Robolectric.buildActivity(CategoryActivity::class.java, Intent(app, CategoryActivity::class.java)).setup().get()
        val list = categories.findViewById<RecyclerView>(R.id.categoryRecyclerView)
        waitUntil { list.adapter!!.itemCount == 3 }
        list.rows().first { it.texts() == listOf("工具") }.performClick()

        val intent = shadowOf(categories).nextStartedActivity
        assertEquals(AppListActivity::class.java.name, intent.component!!.className)
        val apps = Robolectric.buildActivity(AppListActivity::class.java, intent).setup().get()
        val appList = apps.findViewById<RecyclerView>(R.id.appListRecyclerView)
        waitUntil { appList.adapter!!.itemCount > 0 }
        assertEquals("工具", apps.findViewById<TextView>(R.id.appListTitle).text.toString())
        assertEquals(listOf("腕上计时器", "随手记"), appList.appNames())
    }

    @Test
    fun detailShowsNameVersionPermissionsAndScreenshotsAndOpensThem() {
        val detail = openDetail()
        val rows = detail.list().rows()
        val text = rows.flatMap { it.texts() }
        assertEquals("腕上计时器", detail.header().findViewById<TextView>(R.id.detailName).text.toString())
        assertTrue(text.toString(), "2.1.0 (Code: 21)" in text)
        assertTrue("2 项权限" in text && "android.permission.VIBRATE" in text && "android.permission.WAKE_LOCK" in text)

        val shots = rows.mapNotNull { it.findViewById<LinearLayout>(R.id.screenshotContainer) }.single()
        assertEquals(2, shots.childCount)
        shots.getChildAt(1).performClick()
        val shot = shadowOf(detail).nextStartedActivity
        assertEquals(FullscreenScreenshotActivity::class.java.name, shot.component!!.className)
        assertEquals("https://img.zhshop.test/timer-2.png", shot.getStringExtra("EXTRA_IMAGE_URL"))

        // 规格里的开发者一行打开上传者的资料对话框
        val specs = rows.firstNotNullOf { it.findViewById<LinearLayout>(R.id.techSpecsContainer) }
        (0 until specs.childCount).map(specs::getChildAt).first { it.texts().first() == "开发者" }.performClick()
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
    }

    @Test
    fun likeSignedOutGoesToLogin() {
        val detail = openDetail()
        detail.header().findViewById<View>(R.id.likeButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
        assertEquals(5, storedApp("a-timer").get("like_count").asInt)
    }

    @Test
    fun likeSignedInIsCountedAndTheAppAppearsInFavorites() {
        signIn()
        val detail = openDetail()
        detail.header().findViewById<View>(R.id.likeButton).performClick()
        waitUntil { storedApp("a-timer").get("like_count").asInt == 6 }
        waitUntil { FavoritesManager.isFavorite(app, "a-timer") }

        val favorites = Robolectric.buildActivity(FavoritesActivity::class.java, Intent(app, FavoritesActivity::class.java)).setup().get()
        assertEquals(listOf("腕上计时器"), favorites.findViewById<RecyclerView>(R.id.favoritesRecyclerView).appNames())

        // 再点一次取消点赞：计数回落，收藏页变空
        detail.header().findViewById<View>(R.id.likeButton).performClick()
        waitUntil { storedApp("a-timer").get("like_count").asInt == 5 }
        waitUntil { !FavoritesManager.isFavorite(app, "a-timer") }
    }

    private fun chooseReason(detail: AppDetailActivity, which: Int) {
        detail.header().findViewById<View>(R.id.reportButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
        idle()
    }

    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    @Test
    fun reportSendsAPresetOrOwnReasonTheStandInRecords() {
        val detail = openDetail("a-snake")
        val reasons = { StandIn.store.all("reports").map { it.get("app_id").asString to it.get("reason").asString } }
        chooseReason(detail, 3)
        waitUntil { reasons() == listOf("a-snake" to "恶意扣费或内购陷阱") }
        waitUntil { ShadowToast.getTextOfLatestToast() == "举报已提交，我们会尽快处理" }

        // 最后一项“其他”：自己填写原因
        chooseReason(detail, 8)
        val own = ShadowDialog.getLatestDialog() as AlertDialog
        own.window!!.decorView.editText()!!.setText("启动后一直黑屏")
        own.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { reasons().size == 2 }
        assertEquals("a-snake" to "启动后一直黑屏", reasons()[1])
    }

    @Test
    fun searchFindsMatchingAppsOrShowsTheEmptyState() {
        val search = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.searchRecyclerView)
        val empty = search.findViewById<TextView>(R.id.emptyText)
        search.findViewById<EditText>(R.id.searchInput).setText("计")
        search.findViewById<View>(R.id.btnDoSearch).performClick()
        waitUntil { list.adapter!!.itemCount > 0 }
        assertEquals(listOf("腕上计时器", "计步达人"), list.appNames())

        search.findViewById<EditText>(R.id.searchInput).setText("没有这个应用")
        search.findViewById<View>(R.id.btnDoSearch).performClick()
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals("没有找到相关应用或帖子", empty.text.toString())
    }

    @Test
    fun downloadRecordsItAndHandsTheUrlsToDownloadActivity() {
        val detail = openDetail()
        detail.header().findViewById<View>(R.id.downloadButton).performClick()
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(DownloadActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getStringArrayListExtra("EXTRA_URL_LIST")!!.isNotEmpty())
        waitUntil { storedApp("a-timer").get("download_count").asInt == 121 }
    }
}
