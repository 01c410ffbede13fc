package com.eltetor.zhshop

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.s
import com.eltetor.zhshop.ui.UserProfileDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** 用户资料弹窗（资料、关注与取关、查看 Ta 的应用）。 */
class UserProfileDialogTest : StandInTest() {

    /**
     * Counts records in the store itself, not what the dialog shows.
     */
    private fun followersOf(id: String) = StandIn.store.all("follows").count { it.s("followee_id") == id }

    @Test
    fun followFromTheDialogChangesTheFollowerCountAndViewAppsSearchesTheName() {
        signIn()
        // A bare Activity is enough to host the dialog.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserProfileDialog.show(host, "u-admin", "管理员", null)
        val dialog = ShadowDialog.getLatestDialog()
        // The profile loads over the network; the progress view is GONE once it has arrived.
        waitUntil { dialog.findViewById<View>(R.id.dialogProfileProgress).visibility == View.GONE }
        assertEquals("管理员", dialog.findViewById<TextView>(R.id.dialogUserRole).text)

        val follow = dialog.findViewById<TextView>(R.id.dialogBtnFollow)
        follow.performClick()
        waitUntil { follow.text == "✓ 已关注" }
        // Following adds exactly one follow record, and unfollowing removes it again.
        assertEquals(1, followersOf("u-admin"))
        follow.performClick()
        waitUntil { follow.text == "+ 关注" }
        assertEquals(0, followersOf("u-admin"))

        dialog.findViewById<View>(R.id.dialogBtnViewApps).performClick()
        val search = shadowOf(host).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        // View apps searches by the display name that was passed to show.
        assertEquals("管理员", search.getStringExtra(SearchActivity.EXTRA_INITIAL_QUERY))
    }
}
