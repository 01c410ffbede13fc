package com.eltetor.zhshop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.api.NetworkClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream
import java.time.Duration

/**
 * 程序的启动（README 的启动命令 `mvn -B -o test -Dtest=StartTest`）与首次引导：
 * 像桌面那样以 ACTION_MAIN + CATEGORY_LAUNCHER 启动，打印首屏上看得见的文字并存成 PNG，
 * 走完引导后首页列出替身后端的应用。
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : StandInTest() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** 按系统的方式启动 Intent 指向的 Activity，跟着它启动、自己又结束的转到下一屏。 */
    private fun launch(intent: Intent): Activity {
        // Resolving through the package manager lets the manifest choose the activity, as on a
        // device.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
        val next = shadowOf(screen).nextStartedActivity
        // Follows screens that start another and then finish; it stops at the first screen that
        // stays open or finishes without a successor.
        return if (screen.isFinishing && next != null) launch(next) else screen
    }

    /** 屏幕上看得见的文字 */
    private fun View.visibleTexts(): List<String> = when {
        // Views clipped completely out of the window give no visible rect and are skipped.
        !isShown || !getGlobalVisibleRect(Rect()) -> emptyList()
        this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).visibleTexts() }
        else -> emptyList()
    }

    /** 打印并存图，返回看得见的文字。 */
    private fun show(screen: Activity, png: String): List<String> {
        val root = screen.window.decorView
        // Bitmap.createBitmap throws on a zero size, which a window that has not been laid out
        // would give.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        // 列表的入场动画从第一次绘制开始，按每帧的绘制时刻推进。真机上 ViewRootImpl 每帧记下这一时刻，
        // Robolectric 不画帧，这里照做：第一帧开始动画，第二帧让它结束，第三帧是静止的画面。
        val attachInfo = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(root)
        val drawingTime = attachInfo.javaClass.getDeclaredField("mDrawingTime").apply { isAccessible = true }
        repeat(3) {
            drawingTime.setLong(attachInfo, SystemClock.uptimeMillis())
            root.draw(Canvas(bitmap))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = root.visibleTexts()
        println("== ${screen.javaClass.simpleName} (${root.width}x${root.height}, $png)\n" + texts.joinToString("\n"))
        return texts
    }

    @Test
    fun aFreshStartShowsOnboardingAndFinishingItLandsOnTheHomeList() {
        // Only the package is set, so the manifest's launcher entry decides which screen opens
        // first.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        println("== stand-in: ${System.getProperty("zhshop.server")}")
        val first = launch(launcher)
        assertEquals(OnboardingActivity::class.java, first.javaClass)
        assertTrue(show(first, "target/start.png").contains("同意并继续"))

        // Follows the onboarding pages in order; the agreement must be ticked before continue
        // takes effect.
        first.findViewById<View>(R.id.agreeCheckLayout).performClick()
        first.findViewById<View>(R.id.btnAgreeContinue).performClick()
        first.findViewById<View>(R.id.btnStyleNext).performClick()
        first.findViewById<View>(R.id.btnSkip).performClick()
        first.findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(first.isFinishing)
        val home = launch(shadowOf(first).nextStartedActivity)
        assertEquals(MainActivity::class.java, home.javaClass)
        // Waits for the home requests, so the screenshot shows loaded data.
        waitUntil { NetworkClient.getClient(app).dispatcher.runningCallsCount() == 0 }
        show(home, "target/home.png")

        // 首页各区块：最近更新、本周流行（暂无下载记录，不出现）、热门下载
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Each row is scrolled in first, since only attached rows have a view holder.
        val rows = (0 until list.adapter!!.itemCount).map {
            list.scrollToPosition(it)
            idle()
            list.findViewHolderForAdapterPosition(it)!!.itemView.visibleTexts()
        }
        // Section headers are rows with exactly one visible text; app rows have more.
        val sections = rows.filter { it.size == 1 }.map { it[0] }
        assertTrue(sections.toString(), sections.containsAll(listOf("最近更新", "热门下载")) && "本周流行" !in sections)
        // One app row's texts must match exactly; an app with no ratings shows 暂无评分 next to its
        // download count.
        assertTrue(rows.toString(), listOf("表盘贪吃蛇", "经典贪吃蛇", "暂无评分  ·  300 下载") in rows)
    }
}
