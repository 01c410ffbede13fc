package com.eltetor.zhshop

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 个人页「关于 zhshop」打开的关于页（Compose）。 */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsAppNameVersionAndTeamAndBackFinishes() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // 与 ProfileAdapter 相同：不带 extra 的普通 Intent
        val scenario = ActivityScenario.launch<AboutActivity>(Intent(app, AboutActivity::class.java))

        compose.onNodeWithText(app.getString(R.string.app_name)).assertExists()
        compose.onNodeWithText("v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("设计师"))
        compose.onNodeWithText("开发者").assertExists()
        compose.onNodeWithText("设计师").assertExists()

        compose.onNodeWithContentDescription("\u8fd4\u56de").performClick()
        compose.waitForIdle()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
