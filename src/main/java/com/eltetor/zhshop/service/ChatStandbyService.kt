/*
 * Runs a started background service that checks the chat API every 15 seconds and posts a
 * notification for each incoming message not yet shown. A main-thread Handler drives the timer,
 * while each tick starts a worker thread for the blocking HTTP calls. That thread fetches the
 * conversation list, then calls processConversation for each conversation in turn.
 * processConversation compares message timestamps against the per-conversation last-seen value and
 * the per-message notified flags kept by NotificationHelper. The static activeViewingConvId tells
 * the poller which conversation to mark as seen instead of notifying.
 */
package com.eltetor.zhshop.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.api.NotificationHelper
import com.eltetor.zhshop.model.Conversation
import com.eltetor.zhshop.model.ConversationListResponse
import com.eltetor.zhshop.model.MessageListResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 聊天待机服务（Standby Chat Service）
 *
 * 轻量级后台服务，每 15 秒轮询一次 API，检查新聊天消息并推送通知。
 *
 * 使用方式：
 *   ChatStandbyService.start(context)   // 启动服务
 *   ChatStandbyService.stop(context)    // 停止服务
 */
class ChatStandbyService : Service() {

    /**
     * Bound to the main looper, so pollRunnable itself runs on the UI thread; the network work
     * must stay in the thread started by checkChatMessagesAsync.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both onCreate and onStartCommand call startPolling on first start, and this flag makes the
     * second call a no-op so only one timer chain exists.
     */
    private val isPolling = AtomicBoolean(false)
    private val gson = Gson()

    companion object {
        private const val TAG = "ChatStandbyService"

        /** 待机轮询间隔（毫秒），15 秒 */
        private const val POLL_INTERVAL_MS = 15L * 1000L

        /**
         * 当前用户正在查看的会话ID，用于跳过该会话的新消息通知。
         */
        @Volatile
        var activeViewingConvId: String? = null

        /**
         * 启动待机服务
         */
        fun start(context: Context) {
            // Failures to start, such as background-start restrictions, are only logged, so
            // callers never see an exception.
            try {
                val intent = Intent(context, ChatStandbyService::class.java)
                context.startService(intent)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "启动待机服务异常: ${e.message}")
            }
        }

        /**
         * 停止待机服务
         */
        fun stop(context: Context) {
            try {
                val intent = Intent(context, ChatStandbyService::class.java)
                context.stopService(intent)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "停止待机服务异常: ${e.message}")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        android.util.Log.d(TAG, "ChatStandbyService 创建")
        // Polling begins here; the onStartCommand that follows a fresh creation then finds
        // isPolling already true.
        startPolling()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startPolling()
        // 返回 START_STICKY 表示服务被系统杀死后会自动重启
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag first keeps a tick that is already running from re-posting itself.
        stopPolling()
        android.util.Log.d(TAG, "ChatStandbyService 销毁")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ─── 轮询控制 ───────────────────────────────────────────────

    private fun startPolling() {
        // Only the false-to-true transition schedules work, so repeated start commands do not
        // stack extra runnables.
        if (isPolling.compareAndSet(false, true)) {
            // Dropping any pending run before posting keeps at most one run queued.
            handler.removeCallbacks(pollRunnable)
            handler.post(pollRunnable)
        }
    }

    private fun stopPolling() {
        isPolling.set(false)
        handler.removeCallbacks(pollRunnable)
    }

    private val pollRunnable = object : Runnable {
        override fun run() {
            // The check only spawns a thread and returns, so the next tick is scheduled 15 s after
            // this one starts, however long the requests take.
            checkChatMessagesAsync()
            if (isPolling.get()) {
                handler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
    }

    // ─── 网络请求 ────────────────────────────────────────────────

    /**
     * 异步执行新消息检查，避免阻塞主线程。
     */
    private fun checkChatMessagesAsync() {
        // A new thread is created per tick, and any exception inside it is caught and logged at
        // debug level.
        Thread {
            try {
                val authManager = AuthManager(applicationContext)
                val accessToken = authManager.getAccessToken()
                // Without a token the tick does nothing; polling continues and retries on the next
                // tick.
                if (accessToken.isNullOrBlank()) return@Thread

                val currentUserId = getUserIdFromToken(authManager)
                val client = NetworkClient.getClient(applicationContext)

                // 请求会话列表
                val request = Request.Builder()
                    .url("${NetworkClient.BASE_URL}/chat/conversations")
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    // A non-2xx status, a missing body, a non-zero "code" or a missing "data" each
                    // end this tick silently.
                    if (!response.isSuccessful || body == null) return@use

                    val json = JsonParser.parseString(body).asJsonObject
                    val code = json.get("code")?.asInt ?: -1
                    if (code != 0 || !json.has("data")) return@use

                    val dataObj = json.getAsJsonObject("data")
                    val convResponse = gson.fromJson(dataObj, ConversationListResponse::class.java)
                    val conversations = convResponse.list ?: return@use

                    for (conv in conversations) {
                        // Conversations are processed one after another on this same worker
                        // thread, each with its own blocking message request.
                        processConversation(client, conv, currentUserId)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.d(TAG, "待机轮询出错: ${e.message}")
            }
        }.start()
    }

    /**
     * 处理单个会话的新消息检查。
     */
    private fun processConversation(
        client: OkHttpClient,
        conv: Conversation,
        myUserId: String?
    ) {
        val convId = conv.id
        // Muted conversations are skipped entirely, so their last-seen value is not advanced
        // either.
        if (NotificationHelper.isConversationMuted(applicationContext, convId)) return
        // While the user views this conversation, the last-seen value jumps to its latest message
        // time and nothing is notified; without a timestamp nothing is updated.
        if (activeViewingConvId == convId) {
            // 用户正在查看该会话，仅更新进度标记
            val latest = conv.lastMessage?.createdAt ?: return
            NotificationHelper.markChatSeen(applicationContext, convId, latest)
            return
        }

        val lastSeen = NotificationHelper.getChatLastSeen(applicationContext, convId)

        // 最新消息不晚于 lastSeen 且无未读时跳过
        val lastMessage = conv.lastMessage
        // With no lastMessage the fetch always happens. With one, an old timestamp is still
        // fetched when unreadCount is non-zero, for example 3.
        if (lastMessage != null) {
            val lastMsgTime = lastMessage.createdAt ?: ""
            // Timestamps are compared as plain strings, so this ordering is lexicographic, and a
            // blank time is treated as new.
            val hasNewContent = lastMsgTime.isBlank() || lastMsgTime > lastSeen
            val hasUnread = (conv.memberInfo?.unreadCount ?: 0) != 0

            if (!hasNewContent && !hasUnread) return
        }

        // 获取增量消息详情
        try {
            // Only the first page of 20 messages is requested per conversation.
            val url = "${NetworkClient.BASE_URL}/chat/conversations/$convId/messages?page_size=20"
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body == null) return@use

                val json = JsonParser.parseString(body).asJsonObject
                if ((json.get("code")?.asInt ?: -1) != 0 || !json.has("data")) return@use

                val dataObj = json.getAsJsonObject("data")
                val msgResponse = gson.fromJson(dataObj, MessageListResponse::class.java)
                val messages = msgResponse.list ?: return@use

                // Sorting by createdAt and then id lets newLastSeen grow in order; a null
                // createdAt sorts first as "".
                val sorted = messages.sortedWith(
                    compareBy({ it.createdAt ?: "" }, { it.id })
                )

                var newLastSeen = lastSeen

                for (msg in sorted) {
                    val msgCreatedAt = msg.createdAt ?: ""
                    if (msgCreatedAt.isBlank()) continue
                    // When lastSeen is blank no time filter applies, so every fetched message with
                    // a timestamp is considered.
                    if (lastSeen.isNotBlank() && msgCreatedAt <= lastSeen) continue

                    // A message counts as the user's own if its sender matches the token's user id
                    // or if its isFromMe flag is set.
                    val isFromMe = (msg.senderId != null && msg.senderId == myUserId) || msg.isFromMe
                    if (isFromMe || msg.type == "system") {
                        // Own and system messages advance the seen mark but never notify.
                        if (msgCreatedAt > newLastSeen) newLastSeen = msgCreatedAt
                        continue
                    }

                    // 推送新消息通知
                    if (!NotificationHelper.isChatMessageNotified(applicationContext, msg.id)) {
                        // A revoked message shows no sender name and a fixed text in place of its
                        // content.
                        val senderName = if (msg.isRevoked) "" else msg.sender?.displayName ?: ""
                        val content = when {
                            msg.isRevoked -> "消息已撤回"
                            msg.type == "image" -> "[图片]"
                            msg.type == "file" -> "[文件]"
                            msg.type == "link" -> "[链接]"
                            else -> msg.content ?: ""
                        }
                        NotificationHelper.postChatMessage(
                            applicationContext,
                            convId,
                            conv.displayName,
                            senderName,
                            content,
                            msg.id
                        )
                        NotificationHelper.markChatMessageNotified(applicationContext, msg.id)
                        android.util.Log.d(TAG, "已推送新消息通知: conv=$convId, msgId=${msg.id}")
                    }

                    // The mark advances whether or not a notification was posted just now.
                    if (msgCreatedAt > newLastSeen) newLastSeen = msgCreatedAt
                }

                // 更新最后已查看时间
                if (newLastSeen > lastSeen) {
                    // Written only when at least one later message was processed.
                    NotificationHelper.markChatSeen(applicationContext, convId, newLastSeen)
                }
            }
        } catch (e: Exception) {
            android.util.Log.d(TAG, "拉取会话消息失败: convId=$convId, error=${e.message}")
        }
    }

    /**
     * Takes the second dot-separated segment of the access token, decodes it as URL-safe Base64
     * and parses it as JSON, returning "sub", else "user_id", else null. A token with fewer than
     * two segments, or any decode or parse error, yields null; then only msg.isFromMe marks a
     * message as the user's own.
     */
    private fun getUserIdFromToken(authManager: AuthManager): String? {
        val accessToken = authManager.getAccessToken() ?: return null
        val parts = accessToken.split(".")
        if (parts.size < 2) return null
        return try {
            val payload = String(
                android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE),
                Charsets.UTF_8
            )
            val map = gson.fromJson(payload, Map::class.java)
            map?.get("sub")?.toString() ?: map?.get("user_id")?.toString()
        } catch (_: Exception) {
            null
        }
    }
}
