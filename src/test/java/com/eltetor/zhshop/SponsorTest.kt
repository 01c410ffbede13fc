package com.eltetor.zhshop

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.s
import com.eltetor.zhshop.widget.MorphingButton
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** 赞助：榜单页的「我要赞助」与个人页的「我的赞助申请」（管理员在此审核）。 */
class SponsorTest : StandInTest() {

    // 与 LeaderboardActivity 相同：不带 extra 的普通 Intent
    private fun openApply() = Robolectric.buildActivity(SponsorApplyActivity::class.java,
        Intent(app, SponsorApplyActivity::class.java)).setup().get()

    // 与 ProfileAdapter 相同
    private fun openMine(): RecyclerView {
        val screen = Robolectric.buildActivity(MySponsorApplicationsActivity::class.java,
            Intent(app, MySponsorApplicationsActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.sponsorRecyclerView)
        // The list loads over the network; each test has exactly one application, which gives one
        // row.
        waitUntil { list.childCount == 1 }
        return list
    }

    private fun RecyclerView.text(id: Int) = getChildAt(0).findViewById<TextView>(id).text.toString()

    /** 点开第一行，在详情里选「审核通过」，填备注后确认。 */
    private fun approveFirstRow(list: RecyclerView, note: String) {
        // The detail dialog's positive button means approve. Idling lets the note dialog appear;
        // its content view is an EditText.
        list.getChildAt(0).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(confirm).view as EditText).setText(note)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun applicationWithScreenshotIsListedAndTheAdminsApprovalChangesIt() {
        signIn()
        val apply = openApply()
        apply.findViewById<EditText>(R.id.etSponsorAmount).setText("12.5")
        apply.findViewById<EditText>(R.id.etSponsorMessage).setText("加油")
        apply.findViewById<View>(R.id.btnPickImage).performClick()
        val chooser = shadowOf(apply).nextStartedActivityForResult.intent
        assertEquals(FileSourceChooserActivity::class.java.name, chooser.component!!.className)
        // A real 8×8 PNG, so the app has an image it can decode.
        val shot = File(app.cacheDir, "pay.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(apply).receiveResult(chooser, Activity.RESULT_OK, Intent().putExtra("EXTRA_SELECTED_FILE_PATH", shot.path))

        apply.findViewById<MorphingButton>(R.id.btnSubmitSponsor).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "赞助申请已提交，等待审核" }
        // The screen finishes a little after the toast; running the looper for 1 s lets that
        // delayed finish happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(apply.isFinishing)
        val stored = StandIn.store.all("sponsor_applications").single()
        val upload = StandIn.store.find("common_data", stored.s("payment_image_url")!!.removePrefix("common-data://"))!!
        // The PNG went in, but JPEG is stored, so the app re-encodes the screenshot.
        assertEquals("image/jpeg", upload.getAsJsonObject("data_content").s("mime"))

        val mine = openMine()
        // An amount of 12.5 is shown with two decimals.
        assertEquals("12.50 元", mine.text(R.id.sponsorAmount))
        assertEquals("待审核", mine.text(R.id.sponsorStatus))
        // alice is not a super admin: the server answers 403, and the app shows that code.
        approveFirstRow(mine, "")
        waitUntil { ShadowToast.getTextOfLatestToast() == "仅超级管理员可审核 (403)" }

        signIn("admin@zhshop.test", "admin123")
        // The admin's list includes alice's application.
        val all = openMine()
        approveFirstRow(all, "已核实")
        waitUntil { ShadowToast.getTextOfLatestToast() == "审核成功" }
        waitUntil { all.childCount == 1 && all.text(R.id.sponsorStatus) == "已通过" }
        assertEquals("审核备注：已核实", all.text(R.id.sponsorNote))
        assertEquals("approved", StandIn.store.all("sponsor_applications").single().s("status"))
    }

    @Test
    fun anEmptyAmountIsRefused() {
        signIn()
        val apply = openApply()
        apply.findViewById<MorphingButton>(R.id.btnSubmitSponsor).performClick()
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast())
        // An empty amount is refused before anything is sent.
        assertTrue(StandIn.store.all("sponsor_applications").isEmpty())
    }
}
