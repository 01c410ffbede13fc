package com.eltetor.zhshop

import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.model.AppVersion
import com.eltetor.zhshop.stub.AdbDaemon
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.standInApk
import com.eltetor.zhshop.util.adb.AdbConnectionManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** 下载并安装应用（系统安装器、保存到下载目录、无线 ADB）。 */
class DownloadActivityTest : StandInTest() {

    /** 按 AppDetailActivity.startDownload 的方式带上地址打开下载页，等到下载结束。 */
    private fun download(urls: List<String>, done: (DownloadActivity) -> Boolean = { it.shows(R.id.btnInstall) }): DownloadActivity {
        // The first URL is sent on its own as well as in the list; a fallback is set only when a
        // second URL exists.
        val intent = Intent(app, DownloadActivity::class.java)
            .putStringArrayListExtra("EXTRA_URL_LIST", ArrayList(urls))
            .putExtra("EXTRA_URL", urls[0])
            .putExtra("EXTRA_APP_NAME", "腕上计时器")
            .putExtra("EXTRA_APP_ID", "a-timer")
        if (urls.size > 1) intent.putExtra("EXTRA_FALLBACK_URL", urls[1])
        val activity = Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()
        waitUntil { done(activity) }
        return activity
    }

    private fun DownloadActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun DownloadActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** 「安装」打开安装方式对话框，点其中一项。 */
    private fun DownloadActivity.pick(method: Int): Dialog {
        findViewById<View>(R.id.btnInstall).performClick()
        // Opens the install-method dialog, then clicks the chosen method in it.
        return ShadowDialog.getLatestDialog().also { it.findViewById<View>(method).performClick() }
    }

    private fun timerUrls() = StandIn.gson.fromJson(StandIn.store.find("apps", "a-timer"), AppItem::class.java).effectiveDownloadUrls

    @Test
    fun appDownloadEndsWithTheServedApkSaved() {
        val activity = download(timerUrls())
        assertEquals("100%", activity.text(R.id.percentText))
        assertTrue(activity.text(R.id.speedText).contains("/s"))
        assertArrayEquals(standInApk.readBytes(), File(activity.text(R.id.tvSavedPath)).readBytes())
    }

    @Test
    fun aFailingUrlFallsBackToTheNextAndFailsWhenNoneIsLeft() {
        // 历史版本已被删除：版本接口 404，退回应用接口
        val urls = AppVersion(id = "v-gone").getEffectiveDownloadUrls("a-timer")
        // The first URL returns 404, so the saved file can only come from the second.
        val activity = download(urls)
        assertArrayEquals(standInApk.readBytes(), File(activity.text(R.id.tvSavedPath)).readBytes())

        // With the fallback removed, the 404 becomes the final status and no install button is
        // offered.
        val failed = download(urls.take(1)) { it.text(R.id.statusText).startsWith("下载失败") }
        assertEquals("下载失败：HTTP 404", failed.text(R.id.statusText))
        assertEquals(View.GONE, failed.findViewById<View>(R.id.btnInstall).visibility)
    }

    @Test
    fun saveCopiesTheApkIntoThePublicDownloadFolder() {
        val activity = download(timerUrls())
        activity.pick(R.id.installMethodSave)
        waitUntil { activity.text(R.id.statusText) == "保存成功" }
        val saved = activity.text(R.id.tvSavedPath)
        // Saving copies the file into the public Download folder.
        assertTrue(saved.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path))
        assertArrayEquals(standInApk.readBytes(), File(saved).readBytes())
    }

    @Test
    fun systemInstallerGetsTheApkThroughTheFileProvider() {
        val activity = download(timerUrls())
        activity.pick(R.id.installMethodSystem)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.eltetor.zhshop.fileprovider", install.data!!.authority)
        // Without the read grant, the installer could not open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(standInApk.readBytes(), app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun wirelessAdbPushesAndInstallsOnTheDevice() {
        // use closes the daemon; disconnect in finally resets the shared connection manager for
        // later tests.
        AdbDaemon().use { device ->
            try {
                val activity = download(timerUrls())
                val panel = activity.pick(R.id.installMethodNetwork).findViewById<LinearLayout>(R.id.networkInstallPanel)
                assertEquals(View.VISIBLE, panel.visibility)
                (panel.getChildAt(0) as EditText).setText("127.0.0.1")
                (panel.getChildAt(1) as EditText).setText(device.port.toString())
                panel.getChildAt(2).performClick()
                // Stops on success or on any failure text, so the assertion below can report the
                // failure message.
                waitUntil(30_000) { activity.text(R.id.tvAdbStatus).contains("安装成功") || activity.text(R.id.tvAdbStatus).contains("失败") }
                assertTrue(activity.text(R.id.tvAdbStatus), activity.text(R.id.tvAdbStatus).endsWith("安装成功"))
                // Exactly one install, carrying the downloaded bytes.
                assertArrayEquals(standInApk.readBytes(), device.installed.single())
                // 推送的临时文件装完即删
                assertTrue(device.files.isEmpty())
            } finally {
                AdbConnectionManager.disconnect()
            }
        }
    }
}
