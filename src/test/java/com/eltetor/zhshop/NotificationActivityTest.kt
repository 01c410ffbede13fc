/*
 * Robolectric tests for the notification screen, opened with no extras, and for the background
 * poll worker. The screen test signs in, lets both fetches settle, checks the row order, follows
 * the click on an update row and marks everything read. It checks that result three ways: through
 * the adapter's change notifications, the stored `is_read` flags and the unread dot. The poll test
 * runs the worker through WorkManager and inspects what lands on the helper's channel after each
 * round.
 */
package com.eltetor.zhshop

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.api.NotificationHelper
import com.eltetor.zhshop.api.NotificationPollWorker
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.notifyUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** 通知中心（首页工具栏 / 个人页 / 系统通知打开，不带 extra）与后台轮询。 */
class NotificationActivityTest : StandInTest() {

    /**
     * `setup()` drives create, start and resume, so the activity's fetch in each of those
     * callbacks has already been issued.
     */
    private fun open(): NotificationActivity =
        Robolectric.buildActivity(NotificationActivity::class.java, Intent(app, NotificationActivity::class.java)).setup().get()

    /**
     * Scrolling alone does not bind a holder; idling the main looper runs the layout pass, and the
     * `!!` fails the test if the position still has no holder.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun listsBothKindsOpensTheUpdatedAppAndMarksAllRead() {
        signIn()
        val screen = open()
        val list = screen.findViewById<RecyclerView>(R.id.notificationRecyclerView)
        // onCreate and onResume both fetch; a list fetched before the marking would bring the unread back
        waitUntil { NetworkClient.getClient(app).dispatcher.runningCallsCount() == 0 }
        // Three rows are the mark-all-read header plus the reply and update notifications.
        waitUntil { list.adapter!!.itemCount == 3 }
        // 首行“全部标记已读”，其后按时间倒序：回复通知、更新提醒
        assertEquals("有人回复了你的帖子", list.row(1).findViewById<TextView>(R.id.notifTitle).text)
        val update = list.row(2)
        assertEquals("随手记", update.findViewById<TextView>(R.id.notifTitle).text)
        assertEquals("v1.4.2", update.findViewById<TextView>(R.id.newVersionText).text)

        update.performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(AppDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("a-notes", detail.getStringExtra("EXTRA_APP_ID"))

        // 列表按适配器发出的通知数行数：“全部标记已读”行消失也要通知出来
        var counted = list.adapter!!.itemCount
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { counted = list.adapter!!.itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { counted -= itemCount }
        })
        list.row(0).findViewById<Button>(R.id.actionButton).performClick()
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(2, counted)
        // Both stores must be marked, not just the one whose notifications the header sits above.
        for (name in listOf("notifications", "update_notifications")) {
            assertTrue(StandIn.store.all(name).all { it.get("is_read").asBoolean })
        }
        // Once the header is gone, position 0 is the reply notification.
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.unreadDot).visibility)
    }

    @Test
    fun signedOutTheScreenSendsTheUserToLogIn() {
        // No `signIn()` here, so the screen must redirect and finish on its own.
        val screen = open()
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun thePollWorkerPostsNewNotificationsOnce() {
        signIn()
        val manager = app.getSystemService(NotificationManager::class.java)
        // Filtering by channel ignores anything posted on other channels.
        val posted = { shadowOf(manager).allNotifications.filter { it.channelId == NotificationHelper.CHANNEL_ID } }
        // `isFinished` is also true for failed or cancelled work, so a failing worker shows up
        // only through the later assertions.
        val poll = {
            val request = OneTimeWorkRequest.from(NotificationPollWorker::class.java)
            WorkManager.getInstance(app).enqueue(request)
            waitUntil { WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state.isFinished }
        }
        poll()
        // `single()` fails on zero posts as well as on more than one.
        val first = posted().single()
        assertEquals("您有 2 条新通知", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("1 条消息通知，1 条应用更新", first.extras.getString(Notification.EXTRA_TEXT))
        // 点开系统通知进入通知中心
        assertEquals(NotificationActivity::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)

        // 下一轮没有更新的通知：不再弹出
        manager.cancelAll()
        poll()
        assertTrue(posted().isEmpty())

        // One new item gives a count of 1, so only notifications newer than the last poll are
        // counted.
        StandIn.notifyUser("u-alice", "system", "系统维护通知", "今晚维护")
        poll()
        assertEquals("您有 1 条新通知", posted().single().extras.getString(Notification.EXTRA_TITLE))
    }
}
