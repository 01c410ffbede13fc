package com.eltetor.zhshop

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.api.FontSizeManager
import com.eltetor.zhshop.api.LeaderboardPrefManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.ToolbarPrefManager
import com.eltetor.zhshop.widget.BackgroundStyleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** 首页工具栏 / 个人页打开的系统设置，及其字号与工具栏二级页。 */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    // 与 MainActivity / ProfileAdapter 相同：不带 extra 的普通 Intent
    private fun openSettings(): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup()

    /**
     * Only attached rows have a view holder. Scrolling and idling lays the row out first;
     * otherwise the lookup gives null and !! throws.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** 点击设置页的某一行，返回它启动的下一个页面。 */
    private fun clickRow(settings: SettingsActivity, position: Int): Intent? {
        settings.findViewById<RecyclerView>(R.id.settingsRecyclerView).row(position).performClick()
        // Null if the click started nothing; reading it also consumes the recorded Intent.
        return shadowOf(settings).nextStartedActivity
    }

    @Test
    fun eachSwitchStoresItsSettingWhereTheProgramReadsIt() {
        val settings = openSettings().get()
        val list = settings.findViewById<RecyclerView>(R.id.settingsRecyclerView)
        // Rereads the preferences on every call, so the values after a click can be compared with
        // those before it.
        val stored = {
            listOf(
                ListStyleManager.isFlat(app), CardStyleManager.isGoogle(app),
                BackgroundStyleManager.isAmbientStreamEnabled(app), BackgroundStyleManager.isGestureStreamEnabled(app),
                LeaderboardPrefManager.isHomeLeaderboardEnabled(app)
            )
        }
        // 每行只改自己的设置，开关显示存下的值
        for (position in 0..4) {
            // Positions 0..4 follow the order of the list above. Each click must flip only its own
            // entry; for example, row 2 changes only the ambient stream setting.
            val expected = stored().toMutableList().also { it[position] = !it[position] }
            list.row(position).performClick()
            assertEquals(expected, stored())
            assertEquals(expected[position], list.row(position).findViewById<SwitchCompat>(R.id.settingSwitch).isChecked)
        }
    }

    @Test
    fun fontSizeChosenInFontSizeActivityScalesScreensOpenedAfter() {
        val settingsController = openSettings()
        // Rows 5 (font size) and 6 (toolbar) are fixed positions; a new row above them shifts
        // both.
        val intent = clickRow(settingsController.get(), 5)!!
        assertEquals(FontSizeActivity::class.java.name, intent.component!!.className)

        val fontSize = Robolectric.buildActivity(FontSizeActivity::class.java, intent).setup().get()
        val options = fontSize.findViewById<LinearLayout>(R.id.optionsContainer)
        // Options are picked by their index in SUPPORTED_SCALES, so the children of
        // optionsContainer must keep that same order.
        options.getChildAt(FontSizeManager.SUPPORTED_SCALES.indexOf(FontSizeManager.SCALE_LARGE)).performClick()
        fontSize.findViewById<View>(R.id.btnApply).performClick()
        assertTrue(fontSize.isFinishing)

        // 回到设置页，字号一行显示新档位
        settingsController.pause().resume()
        val badge = settingsController.get().findViewById<RecyclerView>(R.id.settingsRecyclerView)
            .row(5).findViewById<TextView>(R.id.settingValueBadge)
        assertEquals("大号 (125%)", badge.text.toString())
        // 如同重启后：系统字号仍为 1.0，新页面的比例只来自 BaseActivity
        RuntimeEnvironment.setFontScale(1f)
        // The system scale was reset to 1.0, so 1.25 here can come only from the stored choice.
        assertEquals(1.25f, openSettings().get().resources.configuration.fontScale, 0.001f)
    }

    @Test
    fun movedAndHiddenToolbarItemsAreStoredInOrder() {
        val intent = clickRow(openSettings().get(), 6)!!
        assertEquals(ToolbarCustomizeActivity::class.java.name, intent.component!!.className)

        val customize = Robolectric.buildActivity(ToolbarCustomizeActivity::class.java, intent).setup().get()
        val items = customize.findViewById<RecyclerView>(R.id.itemsRecyclerView)
        // Before the move, rows 0 and 1 are search and forum; afterwards, category is at row 2.
        items.row(0).findViewById<View>(R.id.btnMoveDown).performClick() // 搜索 下移到 论坛 之后
        items.row(2).findViewById<SwitchCompat>(R.id.itemSwitch).performClick() // 隐藏 分类
        assertEquals("已展示 10 项", customize.findViewById<TextView>(R.id.previewCountText).text.toString())
        customize.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(customize.isFinishing)

        val stored = ToolbarPrefManager.getAllToolbarItems(app)
        // Hidden items keep their place with enabled = false, while the active list drops them, so
        // profile follows search there.
        assertEquals(listOf("forum", "search", "category", "profile"), stored.take(4).map { it.id })
        assertFalse(stored[2].enabled)
        assertEquals(listOf("forum", "search", "profile"), ToolbarPrefManager.getActiveToolbarItems(app).take(3).map { it.id })
    }
}
