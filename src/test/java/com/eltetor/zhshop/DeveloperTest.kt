package com.eltetor.zhshop

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.s
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.util.Base64

/** 上传应用，我的应用（编辑、下架 / 重新上架、发布新版本）。 */
class DeveloperTest : StandInTest() {

    /** 用 aapt 打一个只有清单的小 APK。 */
    private fun buildApk(pkg: String, code: Int, version: String, label: String): File {
        // A fresh temporary folder per call keeps two APKs built in one test apart.
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            // Only the manifest is packaged; the upload form reads versionCode, versionName and
            // the label from it.
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
                android:versionCode="$code" android:versionName="$version">
                <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="30" />
                <application android:label="$label" /></manifest>""")
        }
        val apk = File(dir, "$pkg.apk")
        // Requires aapt on the PATH and framework-res.apk at this path; -I resolves the android:
        // attributes.
        val aapt = ProcessBuilder("aapt", "package", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).redirectErrorStream(true).start()
        // aapt's combined output is the failure message, so a non-zero exit shows why it failed.
        assertEquals(aapt.inputStream.readBytes().decodeToString(), 0, aapt.waitFor())
        return apk
    }

    /** 个人页「我的应用」以普通 Intent 打开，等列表出现 [name]。 */
    private fun openMyApps(name: String = "腕上计时器"): Pair<MyAppsActivity, RecyclerView> {
        signIn()
        val activity = Robolectric.buildActivity(MyAppsActivity::class.java, Intent(app, MyAppsActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.myAppsRecyclerView)
        // Waits for a named row rather than a row count, since rows arrive asynchronously.
        waitUntil { list.rowOrNull(R.id.myAppName, name) != null }
        return activity to list
    }

    /**
     * Only attached children are searched, so a row scrolled off screen gives null.
     */
    private fun RecyclerView.rowOrNull(id: Int, text: String): View? = (0 until childCount).map { getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(id).text.toString() == text }

    /** 滚到第 [position] 行并返回它的视图。 */
    private fun RecyclerView.at(position: Int): View {
        // Holders are created only near the visible area, so the row is scrolled in and waited for
        // before use.
        scrollToPosition(position)
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun storedBytes(url: String): ByteArray {
        // The key is the URL-decoded remainder after "/oss/objects/", e.g.
        // ".../oss/objects/a%2Fb.apk" gives "a/b.apk"; the content is stored as base64.
        val key = java.net.URLDecoder.decode(url.substringAfterLast("/oss/objects/"), "UTF-8")
        return Base64.getDecoder().decode(StandIn.store.find("oss_objects", key)!!.s("b64"))
    }

    private fun pickFile(from: Activity, path: String) {
        // The caller must go through the source chooser; the chooser's result is then replayed
        // with the given path.
        val started = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(FileSourceChooserActivity::class.java.name, started.component!!.className)
        shadowOf(from).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("EXTRA_SELECTED_FILE_PATH", path))
    }

    private fun confirm() =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun uploadedApkIsParsedAndTheAppWaitsForReview() {
        val apk = buildApk("com.example.pomodoro", 3, "1.3.0", "番茄钟")
        val (myApps, myList) = openMyApps()
        myApps.findViewById<View>(R.id.btnUploadNewApp).performClick()
        val uploadIntent = shadowOf(myApps).nextStartedActivityForResult.intent
        val upload = Robolectric.buildActivity(UploadAppActivity::class.java, uploadIntent).setup().get()
        val form = upload.findViewById<RecyclerView>(R.id.uploadRecyclerView)

        form.at(1).findViewById<View>(R.id.pickerButton).performClick()
        pickFile(upload, apk.path)
        // The parse row shows "版本：1.3.0 (3)", built from versionName and versionCode.
        waitUntil { form.at(2).findViewById<TextView>(R.id.parseContent).text.contains("版本：1.3.0 (3)") }
        assertEquals("番茄钟", form.at(5).findViewById<EditText>(R.id.inputField).text.toString())
        assertEquals("1.3.0", form.at(6).findViewById<EditText>(R.id.inputField).text.toString())

        form.at(7).findViewById<View>(R.id.categoryButton).performClick()
        val pick = shadowOf(upload).nextStartedActivityForResult.intent
        assertEquals(true, pick.getBooleanExtra("EXTRA_PICK_MODE", false))
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK,
            Intent().putExtra("EXTRA_CATEGORY_ID", "c-tools").putExtra("EXTRA_CATEGORY_NAME", "工具"))
        // 填完简介不切换焦点就直接提交
        form.at(8).findViewById<EditText>(R.id.inputField).setText("专注二十五分钟")
        // Form rows are fixed positions: 1 file, 2 parse result, 5 name, 6 version, 7 category, 8
        // description, 19 submit.
        form.at(19).findViewById<View>(R.id.btnSubmitUpload).performClick()
        waitUntil { upload.isFinishing }

        val stored = StandIn.store.all("apps").single { it.s("package_name") == "com.example.pomodoro" }
        // A new upload is stored as pending, uploaded by the signed-in account, with the chosen
        // category.
        assertEquals(listOf("番茄钟", "1.3.0", "pending", "c-tools", "u-alice", "专注二十五分钟"), listOf(stored.s("name"), stored.s("version"),
            stored.s("status"), stored.getAsJsonObject("category").s("id"), stored.getAsJsonObject("uploader").s("user_id"), stored.s("short_desc")))
        // The APK must be stored byte for byte.
        assertArrayEquals(apk.readBytes(), storedBytes(stored.s("package_url")!!))

        // Handing RESULT_OK back to the list reloads it; a pending app shows the 审核中 badge.
        shadowOf(myApps).receiveResult(uploadIntent, Activity.RESULT_OK, null)
        waitUntil { myList.rowOrNull(R.id.myAppName, "番茄钟") != null }
        assertEquals("审核中", myList.rowOrNull(R.id.myAppName, "番茄钟")!!.findViewById<TextView>(R.id.myAppStatusBadge).text)
    }

    @Test
    fun editedNameIsStored() {
        val (myApps, list) = openMyApps()
        list.rowOrNull(R.id.myAppName, "腕上计时器")!!.findViewById<View>(R.id.btnEditInfo).performClick()
        val edit = Robolectric.buildActivity(EditAppInfoActivity::class.java,
            shadowOf(myApps).nextStartedActivityForResult.intent).setup().get()
        val name = edit.findViewById<EditText>(R.id.inputAppName)
        assertEquals("腕上计时器", name.text.toString())

        name.setText("腕上计时器 Pro")
        edit.findViewById<View>(R.id.btnSaveAppInfo).performClick()
        waitUntil { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals("腕上计时器 Pro", StandIn.store.find("apps", "a-timer")!!.s("name"))
    }

    @Test
    fun unpublishThenRepublishGoesBackToReview() {
        val (_, list) = openMyApps()
        fun badge() = list.rowOrNull(R.id.myAppName, "腕上计时器")?.findViewById<TextView>(R.id.myAppStatusBadge)?.text
        fun toggle() = list.rowOrNull(R.id.myAppName, "腕上计时器")!!.findViewById<View>(R.id.btnUnpublishOrRepublish).performClick()

        toggle()
        confirm()
        waitUntil { badge() == "已下架" }
        assertEquals("unpublished", StandIn.store.find("apps", "a-timer")!!.s("status"))

        // Republishing returns the app to pending review rather than to its earlier status.
        toggle()
        confirm()
        waitUntil { badge() == "审核中" }
        assertEquals("pending", StandIn.store.find("apps", "a-timer")!!.s("status"))
    }

    @Test
    fun newVersionNeedsAnApkAndIsSubmittedWithItsChangelog() {
        val (myApps, list) = openMyApps()
        list.rowOrNull(R.id.myAppName, "腕上计时器")!!.findViewById<View>(R.id.btnUpdateVersion).performClick()
        val update = Robolectric.buildActivity(UpdateAppVersionActivity::class.java,
            shadowOf(myApps).nextStartedActivityForResult.intent).setup().get()

        // Without an APK, submitting shows a toast and keeps the screen open.
        update.findViewById<View>(R.id.btnSubmitVersionUpdate).performClick()
        assertEquals("请先选择新版本 APK 文件", ShadowToast.getTextOfLatestToast())
        assertFalse(update.isFinishing)

        // Same package with a higher versionCode, 22.
        val apk = buildApk("com.example.timer", 22, "2.2.0", "腕上计时器")
        update.findViewById<View>(R.id.btnPickUpdateApk).performClick()
        pickFile(update, apk.path)
        val version = update.findViewById<EditText>(R.id.inputVersionNumber)
        // The version field is filled from the APK's versionName.
        waitUntil { version.text.toString() == "2.2.0" }
        update.findViewById<EditText>(R.id.inputChangelog).setText("支持圆屏计圈")
        update.findViewById<View>(R.id.btnSubmitVersionUpdate).performClick()
        waitUntil { update.isFinishing }

        val submitted = StandIn.store.all("version_updates").single { it.s("app_id") == "a-timer" }
        // version_code is stored as the string "22".
        assertEquals(listOf("2.2.0", "支持圆屏计圈", "pending", "22"), listOf(submitted.s("version_number"),
            submitted.s("changelog"), submitted.s("status"), submitted.s("version_code")))
        assertArrayEquals(apk.readBytes(), storedBytes(submitted.s("apk_url")!!))
    }
}
