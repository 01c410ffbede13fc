package com.eltetor.zhshop

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ChatApi
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.api.NotificationHelper
import com.eltetor.zhshop.api.NotificationPollWorker
import com.eltetor.zhshop.model.ChatMessage
import com.eltetor.zhshop.model.Conversation
import com.eltetor.zhshop.stub.StandIn
import com.eltetor.zhshop.stub.s
import com.eltetor.zhshop.ui.UserProfileDialog
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.EmptyCoroutineContext

/** 私信（从用户资料发起、会话列表的未读与免打扰、发送、后台聊天通知）。 */
class ChatTest : StandInTest() {

    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Blocks until the callback has delivered a result, then returns its value or rethrows its
     * failure.
     */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        call { result = it }
        waitUntil { result != null }
        return result!!.getOrThrow()
    }

    /**
     * Only notifications on the chat channel count, so notifications posted on any other channel
     * never affect these assertions.
     */
    private fun chatNotifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == NotificationHelper.CHAT_CHANNEL_ID }

    /** WorkManager 之外跑一次后台轮询 Worker（在测试线程上同步完成）。 */
    private fun runPollWorker() {
        // Every task runs inline on the calling thread, so the worker and anything it schedules
        // finish before doWork returns.
        val direct = Executor { it.run() }
        // Run attempt and generation are 0; the factory creates nothing; the progress and
        // foreground updaters return futures that never complete.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            direct, EmptyCoroutineContext, WorkManagerTaskExecutor(direct), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        // A retry or failure result fails the test, not just a missing notification.
        assertEquals(ListenableWorker.Result.success(), runBlocking { NotificationPollWorker(app, params).doWork() })
    }

    private fun openChatList(): RecyclerView {
        val list = Robolectric.buildActivity(ChatListActivity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.chatListRecyclerView)
        // Each test here creates exactly one conversation, so one row means the list has loaded.
        waitUntil { list.childCount == 1 }
        return list
    }

    @Test
    fun directChatFromTheProfileDialogReachesTheOtherAccountWithItsUnreadCount() {
        signIn()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserProfileDialog.show(host, "u-admin", "管理员", null)
        val dialog = ShadowDialog.getLatestDialog()
        // The chat button is pressed only after the profile has finished loading and its progress
        // view is hidden.
        waitUntil { dialog.findViewById<View>(R.id.dialogProfileProgress).visibility == View.GONE }
        dialog.findViewById<View>(R.id.dialogBtnChat).performClick()
        var opened: Intent? = null
        // nextStartedActivity hands each intent out once, so it is captured inside the wait rather
        // than read again afterwards.
        waitUntil { shadowOf(host).nextStartedActivity?.also { opened = it } != null }

        val sender = Robolectric.buildActivity(ChatDetailActivity::class.java, opened).setup()
        assertEquals("管理员", sender.get().findViewById<TextView>(R.id.chatDetailTitle).text)
        sender.get().findViewById<EditText>(R.id.chatMsgInput).setText("你好，新版本什么时候审核？")
        sender.get().findViewById<View>(R.id.chatMsgSendBtn).performClick()
        waitUntil { StandIn.store.all("chat_messages").isNotEmpty() }
        // The message is stored under the account signed in by signIn(), not the profile's
        // account.
        assertEquals("u-alice", StandIn.store.all("chat_messages").single().s("sender_id"))
        // The sender screen is torn down before the account switch so it stops polling.
        sender.pause().stop().destroy()
        // This token lets the first account keep posting after the second account signs in.
        val aliceToken = AuthManager(app).getAccessToken()

        signIn("admin@zhshop.test", "admin123")
        val list = openChatList()
        val row = list.rows().single()
        assertEquals("alice", row.text(R.id.convName))
        assertEquals("你好，新版本什么时候审核？", row.text(R.id.convLastMsg))
        assertEquals("1", row.text(R.id.convUnread))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.convUnread).visibility)

        row.performClick()
        val opening = shadowOf(list.context as Activity).nextStartedActivity
        val readerScreen = Robolectric.buildActivity(ChatDetailActivity::class.java, opening).setup()
        val reader = readerScreen.get()
        val messages = reader.findViewById<RecyclerView>(R.id.chatMessageRecyclerView)
        waitUntil { messages.childCount == 1 }
        val message = messages.rows().single()
        assertEquals("你好，新版本什么时候审核？", message.text(R.id.msgText))
        assertEquals("alice", message.text(R.id.msgSender))
        assertEquals(View.VISIBLE, message.findViewById<View>(R.id.msgSender).visibility)
        assertEquals(Gravity.START, (message.findViewById<View>(R.id.msgOuter).layoutParams as FrameLayout.LayoutParams).gravity)

        // Posts over HTTP with the other account's token, bypassing the UI, so only polling can
        // bring the message onto this screen.
        fun aliceSays(text: String) = OkHttpClient().newCall(Request.Builder()
            .url("${NetworkClient.BASE_URL}/chat/conversations/${opening.getStringExtra("EXTRA_CONV_ID")}/messages")
            .header("Authorization", "Bearer $aliceToken")
            .post("""{"type":"text","content":"$text"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        // 对方随后发来的消息由 8 秒一次的轮询取回
        aliceSays("在吗？")
        // Advancing the main looper by one 8-second interval lets a single poll fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitUntil { messages.adapter!!.itemCount == 2 }

        // 离开会话时轮询停下，消息留作未读；回到会话后轮询接着取
        readerScreen.pause()
        aliceSays("还在吗？")
        // 9 seconds is longer than one poll interval, so a poll that was still running would have
        // fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        // Gives an in-flight network call time to return, so the idle below would deliver its
        // result if a poll had run.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, messages.adapter!!.itemCount)
        // The first message was read on opening and the second while the screen was open, so only
        // the one sent during the pause is unread.
        assertEquals("1", openChatList().rows().single().text(R.id.convUnread))
        readerScreen.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitUntil { messages.adapter!!.itemCount == 3 }
    }

    @Test
    fun mutingAConversationFromALongPressHidesItsNotifications() {
        signIn()
        // Set up through the API so that only the mute flow goes through the UI.
        val conv = await<Conversation> { ChatApi.getOrCreateDirectConversation(app, "u-admin", "管理员", it) }
        await<ChatMessage> { ChatApi.sendMessage(app, conv.id, content = "今晚发布新版本", callback = it) }

        signIn("admin@zhshop.test", "admin123")
        val list = openChatList()
        list.rows().single().performLongClick()
        // Item 0 of the long-press menu toggles mute; the same item unmutes below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitUntil { list.rows().single().findViewById<View>(R.id.convMuteIndicator).visibility == View.VISIBLE }
        runPollWorker()
        assertTrue(chatNotifications().isEmpty())

        // 取消免打扰后，仍未读的消息照常通知
        list.rows().single().performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // A message that arrived while muted is still unread, so this run notifies it.
        runPollWorker()
        val shown = chatNotifications().single()
        assertEquals("今晚发布新版本", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun ownMessagesAreMarkedByTheTokenAndABlankMessageIsNotSent() {
        signIn()
        val conv = await<Conversation> { ChatApi.getOrCreateDirectConversation(app, "u-admin", "管理员", it) }
        await<ChatMessage> { ChatApi.sendMessage(app, conv.id, content = "我先说一句", callback = it) }
        // 与聊天通知打开会话时同样的 Intent
        val intent = Intent(app, ChatDetailActivity::class.java)
            .putExtra("EXTRA_CONV_ID", conv.id).putExtra("EXTRA_CONV_NAME", conv.displayName)
        val detail = Robolectric.buildActivity(ChatDetailActivity::class.java, intent).setup().get()
        val messages = detail.findViewById<RecyclerView>(R.id.chatMessageRecyclerView)
        waitUntil { messages.childCount == 1 }
        val own = messages.rows().single()
        // The reader's own message sits at END with the sender name hidden; the other side's sits
        // at START with the name shown.
        assertEquals(Gravity.END, (own.findViewById<View>(R.id.msgOuter).layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(View.GONE, own.findViewById<View>(R.id.msgSender).visibility)

        val input = detail.findViewById<EditText>(R.id.chatMsgInput)
        input.setText("   ")
        detail.findViewById<View>(R.id.chatMsgSendBtn).performClick()
        waitUntil { true }
        // Whitespace-only input is neither sent nor cleared; the view and the store still hold
        // only the earlier message.
        assertEquals("   ", input.text.toString())
        assertEquals(1, messages.adapter!!.itemCount)
        assertEquals(1, StandIn.store.all("chat_messages").size)
    }
}
