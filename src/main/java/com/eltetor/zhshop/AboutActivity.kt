/*
 * Shows the about screen as Compose content inside the app theme, with the screen's back action
 * finishing the activity, and applies the default background style both on creation and on every
 * resume.
 */
package com.eltetor.zhshop

import android.os.Bundle
import androidx.activity.compose.setContent
import com.eltetor.zhshop.ui.compose.AboutComposeScreen
import com.eltetor.zhshop.ui.theme.ZhShopTheme

/**
 * 关于页 (Jetpack Compose)
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        com.eltetor.zhshop.widget.BackgroundStyleManager.apply(this,
            com.eltetor.zhshop.widget.BackgroundStyleManager.BgMode.DEFAULT)

        setContent {
            ZhShopTheme {
                AboutComposeScreen(onBack = ::finish)
            }
        }
    }

    /**
     * Reapplying the style here restores the default background each time the activity comes back
     * to the foreground.
     */
    override fun onResume() {
        super.onResume()
        com.eltetor.zhshop.widget.BackgroundStyleManager.apply(this,
            com.eltetor.zhshop.widget.BackgroundStyleManager.BgMode.DEFAULT)
    }
}
