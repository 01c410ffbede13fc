/*
 * Tests the self-update check and the forced-update lock. `checkSelfUpdate` turns the two
 * `ForceUpdateGuard.check` callbacks into either the intent for `ForceUpdateActivity` or null.
 * Each test publishes a release through `StandIn.publishRelease` and then checks the guard's lock
 * flag. Under a forced release it also checks that ordinary calls through the shared client throw
 * the lock message while the download URL still answers 200. The remaining checks cover the update
 * screen's texts, its back and skip buttons, recreation and the launch path through
 * `MainActivity`, and the `@After` hook interrupts any thread running `ForceUpdateActivity` code.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.security.ForceUpdateGuard
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.publishRelease
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 自更新检查与强制更新。 */
class SelfUpdateTest : StandInTest() {

    /** 强更页的复查线程每轮先睡 3 秒；测试结束时打断它，免得它在后面的测试里动手。 */
    @After
    fun stopBypassWatch() = Thread.getAllStackTraces().filterValues { stack ->
        stack.any { it.className.startsWith(ForceUpdateActivity::class.java.name) }
    }.keys.forEach { it.interrupt() }

    /** 按 MainActivity.checkSelfUpdate 的方式检查；有更新时返回它打开更新页的 Intent，已是最新时返回 null。 */
    private fun checkSelfUpdate(): Intent? {
        // Null means no callback has fired yet; `success(null)` means up to date. The wrapper
        // keeps these two cases apart for `waitUntil`.
        var answer: Result<Intent?>? = null
        // Nullable fields become extras only when present, so the screen sees them as absent
        // rather than null.
        ForceUpdateGuard.check(app, { version, url, changelog, size, force, appId, appName, iconUrl ->
            answer = Result.success(Intent(app, ForceUpdateActivity::class.java).apply {
                putExtra("EXTRA_LATEST_VERSION", version)
                putExtra("EXTRA_DOWNLOAD_URL", url)
                changelog?.let { putExtra("EXTRA_CHANGELOG", it) }
                size?.let { putExtra("EXTRA_SIZE", it) }
                putExtra("EXTRA_FORCE", force)
                appId?.let { putExtra("EXTRA_APP_ID", it) }
                appName?.let { putExtra("EXTRA_APP_NAME", it) }
                iconUrl?.let { putExtra("EXTRA_ICON_URL", it) }
            })
        }, { answer = Result.success(null) })
        // The check is asynchronous, so the helper blocks here until one of the two callbacks
        // fires.
        waitUntil { answer != null }
        return answer!!.getOrThrow()
    }

    /**
     * Runs synchronously on the app's own client, so a refused call surfaces as a thrown
     * exception.
     */
    private fun get(url: String) = NetworkClient.getClient(app).newCall(Request.Builder().url(url).build()).execute()

    @Test
    fun aForcedReleaseLocksOrdinaryCallsAndItsScreenCannotBeLeft() {
        // Before anything is published the check returns null, so the later non-null result comes
        // from the new release.
        assertEquals(null, checkSelfUpdate())
        StandIn.publishRelease("1.9.0", 20, force = true, changelog = "修复安全问题")

        val intent = checkSelfUpdate()!!
        assertTrue(intent.getBooleanExtra("EXTRA_FORCE", false))
        assertTrue(ForceUpdateGuard.isUpdateRequiredLocked())
        // `runCatching` captures the refusal so its message can be compared; a null message means
        // the call went through.
        val refused = runCatching { get("${NetworkClient.BASE_URL}/android/categories") }.exceptionOrNull()
        assertEquals("Force update required. App locked.", refused?.message)
        // The download URL must stay reachable while locked, or a forced update could never be
        // installed.
        val downloadUrl = intent.getStringExtra("EXTRA_DOWNLOAD_URL")!!
        get(downloadUrl).use { assertEquals(200, it.code) }

        val controller = Robolectric.buildActivity(ForceUpdateActivity::class.java, intent).setup()
        val screen = controller.get()
        assertEquals("必须更新", screen.findViewById<TextView>(R.id.updateTitle).text.toString())
        assertEquals("v1.9.0", screen.findViewById<TextView>(R.id.latestVersionText).text.toString())
        assertEquals("修复安全问题", screen.findViewById<TextView>(R.id.updateContent).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnSkip).visibility)
        // Back is refused under force: the screen stays open and shows a toast.
        @Suppress("DEPRECATION")
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        assertEquals("请先完成更新", ShadowToast.getTextOfLatestToast())

        // A second screen built for the same forced intent while the first is alive finishes at
        // once.
        assertTrue(Robolectric.buildActivity(ForceUpdateActivity::class.java, intent).setup().get().isFinishing)
        // 旋转屏幕重建：新页面留下，旧页面的复查线程不把重建当作绕过
        val rotated = controller.recreate().get()
        assertFalse(rotated.isFinishing)
        // Sleeping 3.5 s outlasts the recheck thread's first 3-second sleep. Idling then runs
        // anything it posted, and no activity may be started.
        Thread.sleep(3500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        // The update button hands the same URL to `DownloadActivity`.
        rotated.findViewById<View>(R.id.btnUpdate).performClick()
        val download = shadowOf(rotated).nextStartedActivity
        assertEquals(DownloadActivity::class.java.name, download.component!!.className)
        assertEquals(downloadUrl, download.getStringExtra("EXTRA_URL"))
    }

    @Test
    fun anOptionalReleaseLeavesCallsOpenAndOnceSkippedCountsAsUpToDate() {
        StandIn.publishRelease("1.9.0", 20, force = false, changelog = "新功能")
        val intent = checkSelfUpdate()!!
        assertFalse(ForceUpdateGuard.isUpdateRequiredLocked())

        val screen = Robolectric.buildActivity(ForceUpdateActivity::class.java, intent).setup().get()
        assertEquals("发现新版本", screen.findViewById<TextView>(R.id.updateTitle).text.toString())
        // Skipping finishes the screen, and the next check reports up to date for the skipped
        // 1.9.0.
        screen.findViewById<View>(R.id.btnSkip).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(null, checkSelfUpdate())

        // A newer release (2.0.0, 21) is not covered by the earlier skip, so the screen stays open
        // again.
        StandIn.publishRelease("2.0.0", 21, force = false, changelog = "更多新功能")
        val again = Robolectric.buildActivity(ForceUpdateActivity::class.java, checkSelfUpdate()!!).setup().get()
        assertFalse(again.isFinishing)
        assertEquals("v2.0.0", again.findViewById<TextView>(R.id.latestVersionText).text.toString())
    }

    @Test
    fun withAForcedReleaseTheStartOpensTheUpdateScreenAndCallsAreRefused() {
        StandIn.publishRelease("1.9.0", 20, force = true, changelog = "修复安全问题")
        // `commit()` writes synchronously, so the flag is stored before `MainActivity` is built.
        app.getSharedPreferences("app_settings_prefs", 0).edit().putBoolean("onboarding_completed", true).commit()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val home = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // The home screen finishes after handing off to the forced update screen.
        waitUntil { home.isFinishing }

        val update = shadowOf(home).nextStartedActivity
        assertEquals(ForceUpdateActivity::class.java.name, update.component!!.className)
        assertEquals("1.9.0", update.getStringExtra("EXTRA_LATEST_VERSION"))
        assertTrue(update.getBooleanExtra("EXTRA_FORCE", false))
        // A different endpoint, `/pulse`, is refused too, so the lock covers more than the
        // categories call.
        val refused = runCatching { get("${NetworkClient.BASE_URL}/pulse") }.exceptionOrNull()
        assertEquals("Force update required. App locked.", refused?.message)
    }
}
