package com.eltetor.zhshop

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.eltetor.zhshop.api.ListStyleManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 引导页的规则：先同意协议、样式选择、通知权限、去登录。 */
class OnboardingActivityTest : StandInTest() {

    @Test
    fun continuingNeedsTheAgreementAndEachOptionDoesItsPart() {
        // MainActivity 启动它时不带任何 extra
        val screen = Robolectric.buildActivity(OnboardingActivity::class.java, Intent(app, OnboardingActivity::class.java)).setup().get()
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        // Without agreement, continuing stays on page 0 and shows a toast.
        screen.findViewById<View>(R.id.btnAgreeContinue).performClick()
        // Jumping ahead directly is blocked too: the pager goes back to page 0.
        pager.currentItem = 2
        assertEquals(0, pager.currentItem)
        assertEquals("请先阅读并同意用户协议与隐私政策", ShadowToast.getTextOfLatestToast())

        // Tapping the whole layout toggles the agreement.
        screen.findViewById<View>(R.id.agreeCheckLayout).performClick()
        screen.findViewById<View>(R.id.btnAgreeContinue).performClick()
        assertEquals(1, pager.currentItem)
        // Each option saves the style at once, and the last tap wins.
        screen.findViewById<View>(R.id.optionWear).performClick()
        assertEquals(ListStyleManager.ScrollStyle.WEAR, ListStyleManager.getStyle(app))
        screen.findViewById<View>(R.id.optionFlat).performClick()
        assertEquals(ListStyleManager.ScrollStyle.FLAT, ListStyleManager.getStyle(app))
        screen.findViewById<View>(R.id.optionNotification).performClick()
        // The notification option asks for exactly one permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())

        // Next goes to the last page, whose login button opens LoginActivity.
        screen.findViewById<View>(R.id.btnStyleNext).performClick()
        screen.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
