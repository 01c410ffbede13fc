package com.eltetor.zhshop

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 管理员审核版本更新（个人页入口）与拒绝广场（首页入口）。 */
class AdminReviewTest : StandInTest() {

    // 与 ProfileAdapter 相同：不带 extra 的普通 Intent
    private fun openReview(): Pair<AdminVersionReviewActivity, RecyclerView> {
        val screen = Robolectric.buildActivity(AdminVersionReviewActivity::class.java,
            Intent(app, AdminVersionReviewActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.reviewRecyclerView)
        waitUntil { list.childCount == 1 }
        return screen to list
    }

    /** 点行内「通过」，再点确认对话框的「批准上架」。 */
    private fun approveFirstRow(list: RecyclerView) {
        list.getChildAt(0).findViewById<View>(R.id.btnApproveVersion).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun snake() = StandIn.store.find("apps", "a-snake")!!

    @Test
    fun adminApprovesThePendingVersionAndTheAppCarriesIt() {
        signIn("admin@zhshop.test", "admin123")
        val (screen, list) = openReview()
        assertEquals("版本升级：v1.0.0 → v1.1.0", list.getChildAt(0).findViewById<TextView>(R.id.reviewVersionChange).text.toString())

        approveFirstRow(list)
        waitUntil { ShadowToast.getTextOfLatestToast() == "版本已通过审核并上架" }
        waitUntil { screen.findViewById<View>(R.id.reviewEmptyLayout).visibility == View.VISIBLE }
        assertEquals("暂无待审核的版本更新", screen.findViewById<TextView>(R.id.reviewEmptyText).text.toString())
        assertEquals("1.1.0", snake().s("version"))
        assertEquals(2, snake().get("version_code").asInt)
        assertEquals("1.1.0", snake().getAsJsonArray("versions")[0].asJsonObject.s("version"))

        screen.findViewById<View>(R.id.tabApproved).performClick()
        waitUntil { list.childCount == 1 }
        assertEquals("已通过", list.getChildAt(0).findViewById<TextView>(R.id.reviewStatusBadge).text.toString())
    }

    @Test
    fun anOrdinaryAccountIsRefusedWithThe403Message() {
        signIn("admin@zhshop.test", "admin123")
        val (screen, list) = openReview()
        signIn() // 同一设备换成普通账号

        approveFirstRow(list)
        waitUntil { ShadowToast.getTextOfLatestToast() == "审核操作失败: 需要管理员权限" }
        assertEquals("pending", StandIn.store.find("version_updates", "vu-snake-2")!!.s("status"))
        assertEquals("1.0.0", snake().s("version"))

        screen.findViewById<View>(R.id.tabRejected).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "获取审核列表失败: 需要管理员权限" }
    }

    @Test
    fun theRejectedListOpensAnAppsDetailWithItsReason() {
        // 与 MainActivity 相同：不带 extra 的普通 Intent
        val square = Robolectric.buildActivity(RejectedAppsActivity::class.java,
            Intent(app, RejectedAppsActivity::class.java)).setup().get()
        val list = square.findViewById<RecyclerView>(R.id.rejectedRecyclerView)
        waitUntil { list.childCount == 1 }
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.rejectReason).text.endsWith("安装包签名与开发者声明不一致"))

        list.getChildAt(0).performClick()
        val started = shadowOf(square).nextStartedActivity
        assertEquals("r-clock", started.getStringExtra("EXTRA_APP_ID"))
        val detail = Robolectric.buildActivity(RejectedAppDetailActivity::class.java, started).setup().get()
        assertEquals("像素时钟", detail.findViewById<TextView>(R.id.tvAppName).text.toString())
        assertEquals("v0.9.0  ·  Dot Works  ·  工具", detail.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals("拒绝原因：安装包签名与开发者声明不一致", detail.findViewById<TextView>(R.id.tvReason).text.toString())
    }
}
