package com.eltetor.zhshop

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** 选择文件（赞助、上传、新版本页面共用的子流程）。 */
class FilePickerTest : StandInTest() {

    /** 下载目录放一个子文件夹、一张图片和一个文本文件，按赞助页的方式打开内置文件管理器。 */
    private fun openInternalPicker(): Pair<FileSourceChooserActivity, InternalFilePickerActivity> {
        // mkdirs because the Download folder may not exist yet.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        File(dir, "old").mkdir()
        // Modification times of 2,000,000 and 1,000,000 ms make shot.png newer than notes.txt; the
        // expected order is the folder first, then files newest first.
        File(dir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)); setLastModified(2_000_000) }
        File(dir, "notes.txt").apply { writeText("x"); setLastModified(1_000_000) }
        val intent = FileSourceChooserActivity.createIntent(app, "选择赞助凭证截图", arrayOf("image/*"), false, false)
        val chooser = Robolectric.buildActivity(FileSourceChooserActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, chooser.findViewById<View>(R.id.cardExtractInstalledApp).visibility)
        chooser.findViewById<View>(R.id.cardInternalPicker).performClick()
        val started = shadowOf(chooser).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(InternalFilePickerActivity::class.java, started).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.rvFileList)
        waitUntil { list.childCount == 3 }
        return chooser to picker
    }

    /**
     * Throws if no attached row has that name.
     */
    private fun RecyclerView.row(name: String): View = (0 until childCount).map { getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tvFileName).text == name }

    @Test
    fun browsedFolderIsListedAndTheChosenFilesPathGoesBackToTheCaller() {
        val (chooser, picker) = openInternalPicker()
        val list = picker.findViewById<RecyclerView>(R.id.rvFileList)
        assertEquals(listOf("old", "shot.png", "notes.txt"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvFileName).text.toString() })

        list.row("shot.png").performClick()
        val picked = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, picked.resultCode)
        val path = picked.resultIntent.getStringExtra(InternalFilePickerActivity.EXTRA_SELECTED_FILE_PATH)
        assertTrue(path!!.endsWith("/Download/shot.png"))

        // The chooser relays the picker's result unchanged and finishes.
        shadowOf(chooser).receiveResult(picker.intent, picked.resultCode, picked.resultIntent)
        assertTrue(chooser.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        assertEquals(path, shadowOf(chooser).resultIntent.getStringExtra("EXTRA_SELECTED_FILE_PATH"))
    }

    @Test
    fun mimeFilterDimsOtherFilesAndIgnoresTheirTaps() {
        val (_, picker) = openInternalPicker()
        val list = picker.findViewById<RecyclerView>(R.id.rvFileList)
        val notes = list.row("notes.txt")
        // A file outside the filter is drawn at 0.45 alpha and tapping it does nothing.
        assertEquals(0.45f, notes.alpha)
        assertEquals(1f, list.row("shot.png").alpha)

        notes.performClick()
        assertFalse(picker.isFinishing)
    }

    @Test
    fun installedAppIsExtractedAndItsApkPathReturned() {
        // Resolved against the working directory; the file must already exist.
        val apk = File("target/stand-in.apk").absoluteFile
        // sourceDir points at a real file, so extraction has bytes to copy.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.timer"
            versionName = "2.1.0"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.timer"
                sourceDir = apk.path
            }
        })
        // 新版本页面的 APK 类型默认打开「提取已安装应用」
        val intent = FileSourceChooserActivity.createIntent(app, "选择新版本 APK",
            arrayOf("application/vnd.android.package-archive"))
        val chooser = Robolectric.buildActivity(FileSourceChooserActivity::class.java, intent).setup().get()
        chooser.findViewById<View>(R.id.cardExtractInstalledApp).apply {
            assertEquals(View.VISIBLE, visibility)
            performClick()
        }

        val apps = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvInstalledApps)
        // Only the one registered package is listed.
        waitUntil { apps.childCount == 1 }
        apps.getChildAt(0).performClick()
        waitUntil { chooser.isFinishing }

        val result = shadowOf(chooser).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        assertEquals("com.example.timer", result.getStringExtra("EXTRA_PACKAGE_NAME"))
        val extracted = File(result.getStringExtra("EXTRA_SELECTED_FILE_PATH")!!)
        assertTrue(extracted.name.endsWith(".apk"))
        // The returned path is a .apk copy with the same bytes as the installed source.
        assertArrayEquals(apk.readBytes(), extracted.readBytes())
    }
}
