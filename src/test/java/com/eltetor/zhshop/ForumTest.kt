package com.eltetor.zhshop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.s
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 论坛（版块 → 帖子列表 → 帖子详情，发帖、上传图片、回帖）。 */
class ForumTest : StandInTest() {

    /**
     * Reads only rows that are laid out right now, so rows scrolled off screen are missing; a row
     * without this view is skipped, not an error.
     */
    private fun RecyclerView.texts(id: Int): List<String> =
        (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    private fun Activity.list(id: Int): RecyclerView = findViewById(id)

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** 版块页点“综合讨论”时的打开方式。 */
    private fun openGeneralBoard(): ForumActivity {
        val intent = Intent(app, ForumActivity::class.java)
            .putExtra("EXTRA_BOARD_ID", "b-general").putExtra("EXTRA_BOARD_NAME", "综合讨论")
        // Waits for the board's two posts, so callers can click row 0 at once.
        return Robolectric.buildActivity(ForumActivity::class.java, intent).setup().get()
            .also { forum -> waitUntil { forum.list(R.id.forumRecyclerView).childCount == 2 } }
    }

    @Test
    fun boardsOpenTheForumCenterAndABoardWithItsPostsNewestFirst() {
        signIn()
        val boards = Robolectric.buildActivity(ForumCategoryActivity::class.java,
            Intent(app, ForumCategoryActivity::class.java)).setup().get()
        val list = boards.list(R.id.forumCategoryRecyclerView)
        waitUntil { list.childCount == 3 }
        // Row 0 is the forum center entry, not a board; the two boards follow it.
        assertEquals(listOf("论坛中心", "综合讨论", "求助问答"), list.texts(R.id.categoryName))

        list.getChildAt(0).performClick()
        val center = Robolectric.buildActivity(ForumCenterActivity::class.java, shadowOf(boards).nextStartedActivity).setup().get()
        // The badge summary arrives asynchronously; the points line is read only after it shows.
        waitUntil { center.findViewById<TextView>(R.id.tvBadgesSummary).text == "暂无勋章" }
        assertEquals("论坛积分：0", center.findViewById<TextView>(R.id.tvTotalPoints).text.toString())
        list.getChildAt(1).performClick()
        val forum = Robolectric.buildActivity(ForumActivity::class.java, shadowOf(boards).nextStartedActivity).setup().get()
        val posts = forum.list(R.id.forumRecyclerView)
        waitUntil { posts.childCount == 2 }
        // Newest first: "分享我的表盘" comes before the welcome post, and the reply counts follow the
        // same order.
        assertEquals(listOf("分享我的表盘", "欢迎来到论坛"), posts.texts(R.id.postTitle))
        assertEquals(listOf("小艾", "管理员"), posts.texts(R.id.authorName))
        assertEquals(listOf("0 回复", "1 回复"), posts.texts(R.id.replyCount))
    }

    @Test
    fun newPostWithAnUploadedImageComesFirstInItsBoardAndShowsThatImage() {
        signIn()
        val forum = openGeneralBoard()
        forum.findViewById<View>(R.id.fabAddPost).performClick()
        // Posting uses startActivityForResult; this request is kept so its result can be delivered
        // back below.
        val toCreate = shadowOf(forum).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CreateItemActivity::class.java, toCreate.intent).setup().get()

        create.findViewById<View>(R.id.btnPickImage).performClick()
        // An 8x8 PNG on disk stands in for the gallery pick; its file URI is handed back as the
        // picker's result.
        val png = File.createTempFile("shot", ".png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        shadowOf(create).receiveResult(shadowOf(create).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(png)))
        val images = create.findViewById<LinearLayout>(R.id.imageUrlsContainer)
        // The upload is done once the row's progress view is GONE; single() below fails if it
        // stored no entry or more than one.
        waitUntil { images.getChildAt(0).findViewById<View>(R.id.uploadProgress).visibility == View.GONE }
        val dataId = StandIn.store.all("common_data").single().s("id")

        create.type(R.id.editTitle, "新表盘")
        create.type(R.id.editContent, "附一张截图")
        create.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil { create.isFinishing }
        // The board reloads only when the result arrives; only the result code matters, so the
        // data is null.
        shadowOf(forum).receiveResult(toCreate.intent, shadowOf(create).resultCode, null)
        val posts = forum.list(R.id.forumRecyclerView)
        waitUntil { posts.texts(R.id.postTitle).firstOrNull() == "新表盘" }

        posts.getChildAt(0).performClick()
        val detail = Robolectric.buildActivity(PostDetailActivity::class.java, shadowOf(forum).nextStartedActivity).setup().get()
        val rows = detail.list(R.id.postDetailRecyclerView)
        waitUntil { rows.childCount == 1 }
        // The detail row tags each image view with the uploaded data id, which ties the shown
        // image to this upload.
        assertEquals(dataId, rows.getChildAt(0).findViewById<LinearLayout>(R.id.postImages).getChildAt(0).tag)
    }

    @Test
    fun replyShowsUnderThePostWithTheNewReplyCount() {
        signIn()
        val forum = openGeneralBoard()
        // Row 0 is the newest post, which has no replies yet.
        forum.list(R.id.forumRecyclerView).getChildAt(0).performClick()
        val detail = Robolectric.buildActivity(PostDetailActivity::class.java, shadowOf(forum).nextStartedActivity).setup().get()
        val rows = detail.list(R.id.postDetailRecyclerView)
        // Before any reply, only the post row has a reply count, so the list is exactly ["0 回复"].
        waitUntil { rows.texts(R.id.replyCount) == listOf("0 回复") }

        detail.findViewById<View>(R.id.fabReply).performClick()
        val toReply = shadowOf(detail).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CreateItemActivity::class.java, toReply.intent).setup().get()
        // A reply takes a nickname and content but no title.
        create.type(R.id.editNickname, "路人")
        create.type(R.id.editContent, "好看！")
        create.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil { create.isFinishing }
        shadowOf(detail).receiveResult(toReply.intent, shadowOf(create).resultCode, null)

        // Both are awaited together because the count and the reply row may show up in different
        // refreshes.
        waitUntil { "1 回复" in rows.texts(R.id.replyCount) && rows.texts(R.id.replyContent) == listOf("好看！") }
        assertEquals(listOf("路人"), rows.texts(R.id.replyAuthorName))
    }

    @Test
    fun postingNeedsASignInAndATitle() {
        // The same intent is used signed out and then signed in.
        val intent = Intent(app, CreateItemActivity::class.java).putExtra("EXTRA_IS_REPLY", false)
            .putExtra("EXTRA_BOARD_ID", "b-general").putExtra("EXTRA_BOARD_NAME", "综合讨论")
        // Signed out, the screen finishes during setup and shows a toast.
        assertTrue(Robolectric.buildActivity(CreateItemActivity::class.java, intent).setup().get().isFinishing)
        assertEquals("请先登录后再发帖", ShadowToast.getTextOfLatestToast())

        signIn()
        val create = Robolectric.buildActivity(CreateItemActivity::class.java, intent).setup().get()
        create.type(R.id.editContent, "只有正文")
        create.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast())
        assertFalse(create.isFinishing)
        // The count is still three after the refused submit, so the empty title sent nothing.
        assertEquals(3, StandIn.store.all("forum_posts").size)
    }
}
