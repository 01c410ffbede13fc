/*
 * Runs in the background when an access token exists, fetching unread regular notifications,
 * update notifications and chat conversations, then posting one combined system notification plus
 * one chat notification per conversation with a new message. System-notification creation times
 * are compared as plain strings against a single stored watermark, which moves to the newest
 * fetched time after each non-empty batch. Per-conversation seen times, mute flags and
 * already-notified message IDs are read and written through NotificationHelper. Each fetch catches
 * its own errors and returns an empty list, so one failing source never blocks the others.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.eltetor.zhshop.model.Conversation
import com.eltetor.zhshop.model.ConversationListResponse
import com.eltetor.zhshop.model.NotificationListResponse
import com.eltetor.zhshop.model.UpdateNotificationListResponse
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 后台通知轮询 Worker（WorkManager）
 *
 * 功能：
 * 1. 轮询「常规通知」和「更新通知」接口，聚合为一条系统通知
 * 2. 轮询聊天会话，检测新消息，发送聊天通知
 */
class NotificationPollWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "NotifPollWorker"
        private const val PREFS_NAME = "notif_poll_prefs"
        /**
         * Preference key holding the newest system-notification creation time seen so far, as a
         * raw server string.
         */
        private const val KEY_LAST_SEEN_AT = "last_seen_created_at"
        private const val KEY_CHAT_LAST_SEEN_PREFIX = "chat_last_seen_"
        /** WorkManager 任务唯一名称 */
        private const val WORK_NAME = "zhshop_notification_poll"
    }

    private val gson = Gson()

    /**
     * The watermark is read before any fetch and written only after the notification decision, so
     * a run that fails midway leaves it unchanged for the retry.
     */
    override suspend fun doWork(): Result {
        val authManager = AuthManager(applicationContext)

        // 未登录时跳过
        if (authManager.getAccessToken() == null) {
            Log.d(TAG, "未登录，跳过轮询")
            return Result.success()
        }

        return try {
            val client = NetworkClient.getClient(applicationContext)

            // 1. 拉取常规通知未读数
            val lastSeenAt = getLastSeenAt()
            // The three fetches run one after another, each with a blocking execute call on the
            // worker's coroutine.
            val regularTimestamps = fetchRegularUnread(client)

            // 2. 拉取更新通知未读数
            val updateTimestamps = fetchUpdateUnread(client)

            // 3. 拉取聊天会话列表
            val conversations = fetchChatUnread(client)

            // 4. 判断是否有系统通知新内容
            val allTimestamps = (regularTimestamps + updateTimestamps).filter { it.isNotBlank() }.sortedDescending()
            // Blank times are dropped and the rest sorted descending as strings, so first() is the
            // newest. Example: times ["b", "a"] with a watermark of "a" give a new count of 1 and
            // a latestAt of "b".
            if (allTimestamps.isNotEmpty()) {
                val latestAt = allTimestamps.first()
                val hasTrulyNew = allTimestamps.count { it > lastSeenAt } > 0

                if (hasTrulyNew) {
                    val totalCount = allTimestamps.count { it > lastSeenAt }
                    val title = "您有 $totalCount 条新通知"
                    val content = buildContent(totalCount, regularTimestamps.size, updateTimestamps.size)
                    NotificationHelper.postNotification(applicationContext, title, content)
                    Log.d(TAG, "发送系统通知: $totalCount 条新通知")
                }

                // This is saved whenever any times exist, even when nothing was new, so the
                // watermark always follows the newest fetched item.
                saveLastSeenAt(latestAt)
            }

            // 5. 处理聊天消息通知
            processChatUnread(conversations)

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "轮询失败: ${e.message}")
            // Only exceptions escaping the fetch helpers reach this point; retry lets WorkManager
            // run the work again after backoff.
            Result.retry()
        }
    }

    // ========== 系统通知拉取 ==========

    /** 拉取常规通知未读列表，返回创建时间字符串列表 */
    private fun fetchRegularUnread(client: OkHttpClient): List<String> {
        // Only the first page of at most 50 unread items counts. A response counts only if it is
        // HTTP success, has a body, and has an envelope whose code is 0 and which carries data;
        // otherwise the result is empty.
        return try {
            val request = Request.Builder()
                .url("${NetworkClient.BASE_URL}/notifications?status=unread&page=1&page_size=50")
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    val json = JsonParser.parseString(body).asJsonObject
                    if ((json.get("code")?.asInt ?: -1) == 0 && json.has("data")) {
                        val dataJson = json.getAsJsonObject("data")
                        val listResp = Gson().fromJson(dataJson, NotificationListResponse::class.java)
                        // ifBlank turns empty creation times into null so mapNotNull drops them.
                        listResp.list.mapNotNull { it.createdAt?.ifBlank { null } }
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "常规通知拉取失败: ${e.message}")
            emptyList()
        }
    }

    /** 拉取更新通知未读列表，返回创建时间字符串列表 */
    private fun fetchUpdateUnread(client: OkHttpClient): List<String> {
        // This request sends no unread filter, so read items are removed on the client through
        // isRead.
        return try {
            val request = Request.Builder()
                .url("${NetworkClient.BASE_URL}/update-notifications?page=1&page_size=50")
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    val json = JsonParser.parseString(body).asJsonObject
                    if ((json.get("code")?.asInt ?: -1) == 0 && json.has("data")) {
                        val dataJson = json.getAsJsonObject("data")
                        val listResp = Gson().fromJson(dataJson, UpdateNotificationListResponse::class.java)
                        listResp.list.filter { !it.isRead }.mapNotNull { it.createdAt?.ifBlank { null } }
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新通知拉取失败: ${e.message}")
            emptyList()
        }
    }

    // ========== 聊天消息通知 ==========

    /**
     * 拉取聊天会话列表，返回会话列表供后续处理。
     * 本方法只负责 API 调用，不发送通知。
     */
    private fun fetchChatUnread(client: OkHttpClient): List<Conversation> {
        // Returns the raw conversation list; choosing which ones to notify about is left to
        // processChatUnread.
        return try {
            val request = Request.Builder()
                .url("${NetworkClient.BASE_URL}/chat/conversations")
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    val json = JsonParser.parseString(body).asJsonObject
                    if ((json.get("code")?.asInt ?: -1) == 0 && json.has("data")) {
                        val dataJson = json.getAsJsonObject("data")
                        val listResp = gson.fromJson(dataJson, ConversationListResponse::class.java)
                        listResp.list
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "聊天会话拉取失败: ${e.message}")
            emptyList()
        }
    }

    /**
     * 处理聊天消息通知（与 fetchChatUnread 解除逻辑耦合）。
     *
     * 触发条件（满足其一即处理）：
     * 1. 最后一条消息时间 > 该会话已读时间戳（会话有新消息）
     * 2. 未读数 > 0
     *
     * 流程：
     *   1. 静音会话：只更新时间戳，不发送通知
     *   2. 系统消息：只更新时间戳，不发送通知
     *   3. 其他消息：按消息 ID 去重后发送聊天通知，并更新时间戳
     */
    private fun processChatUnread(conversations: List<Conversation>) {
        if (conversations.isEmpty()) return

        for (conv in conversations) {
            val unreadCount = conv.memberInfo?.unreadCount ?: 0
            val lastMessage = conv.lastMessage ?: continue
            // Conversations with no last message or no creation time are skipped without touching
            // their seen time.
            val lastMessageAt = lastMessage.createdAt?.ifBlank { null } ?: continue
            val lastSeenForConv = NotificationHelper.getChatLastSeen(applicationContext, conv.id)

            // 静音会话总是继续处理（仅更新时间戳）；
            // 否则需最后一条消息时间 > 已读时间戳，或未读数 > 0
            val isMuted = NotificationHelper.isConversationMuted(applicationContext, conv.id)
            // Times compare as strings. Example: a lastMessageAt of "2" against a seen time of "1"
            // is new. Equal times with an unreadCount of 0 are skipped.
            val hasNewMessage = lastMessageAt > lastSeenForConv || unreadCount > 0
            if (!isMuted && !hasNewMessage) continue
            // 用户开启了会话静音，更新时间戳但不在系统级发送通知
            if (isMuted) {
                // Muted conversations still advance their seen time, so the message is not counted
                // as new by time alone later.
                NotificationHelper.markChatSeen(applicationContext, conv.id, lastMessageAt)
                continue
            }

            // 系统消息不发送通知
            if (lastMessage.type == "system") {
                NotificationHelper.markChatSeen(applicationContext, conv.id, lastMessageAt)
                continue
            }
            // 去重用的消息 ID（无 ID 时以会话 ID + 时间戳代替）
            val msgId = lastMessage.id ?: "${conv.id}_$lastMessageAt"
            // 已发送过的消息不再重复通知
            if (NotificationHelper.isChatMessageNotified(applicationContext, msgId)) {
                // Because unreadCount > 0 keeps a conversation eligible after its seen time
                // catches up, this ID check is what stops the same last message from posting again
                // on every run.
                NotificationHelper.markChatSeen(applicationContext, conv.id, lastMessageAt)
                continue
            }

            // 发送聊天消息通知
            val senderName = if (lastMessage.isRevoked) "" else lastMessage.sender?.displayName ?: ""
            // Non-text types map to a fixed label. Example: an unrevoked message of type image
            // shows "[图片]", while a revoked message of any type shows "消息已撤回".
            val text = when {
                lastMessage.isRevoked -> "消息已撤回"
                lastMessage.type == "image" -> "[图片]"
                lastMessage.type == "file" -> "[文件]"
                lastMessage.type == "link" -> "[链接]"
                else -> lastMessage.content ?: ""
            }
            NotificationHelper.postChatMessage(
                applicationContext,
                conv.id,
                conv.displayName,
                senderName,
                text,
                msgId
            )
            // The ID is recorded as notified only after posting succeeds, and the seen time is
            // updated after that.
            NotificationHelper.markChatMessageNotified(applicationContext, msgId)
            Log.d(TAG, "发送聊天通知: conv=${conv.id} sender=$senderName msgId=$msgId")

            // 更新该会话的"已读"标记，确保下次不重复发送
            NotificationHelper.markChatSeen(applicationContext, conv.id, lastMessageAt)
        }
    }

    /**
     * Example: a regular count of 3 and an update count of 2 give "3 条消息通知，2 条应用更新". When both
     * counts are 0, the text falls back to "{total} 条新通知".
     */
    private fun buildContent(total: Int, regularCount: Int, updateCount: Int): String {
        val parts = mutableListOf<String>()
        if (regularCount > 0) parts.add("${regularCount} 条消息通知")
        if (updateCount > 0) parts.add("${updateCount} 条应用更新")
        return "${parts.joinToString("，")}${if (parts.isEmpty()) "${total} 条新通知" else ""}"
    }

    // ========== SharedPreferences 持久化 ==========

    // 系统通知的 lastSeenAt
    private fun getLastSeenAt(): String =
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_SEEN_AT, "") ?: ""

    /**
     * apply() commits the edit asynchronously and does not report write failures.
     */
    private fun saveLastSeenAt(time: String) {
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST_SEEN_AT, time).apply()
    }

    // 聊天消息的 lastSeenAt（按 convId 独立存储，避免覆盖系统通知的 lastSeenAt）
    private fun getChatLastSeen(convId: String): String =
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CHAT_LAST_SEEN_PREFIX + convId, "") ?: ""

    /**
     * Chat seen times share the same preferences file, each under its own key made from the prefix
     * and the conversation ID.
     */
    private fun saveChatLastSeen(convId: String, time: String) {
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_CHAT_LAST_SEEN_PREFIX + convId, time).apply()
    }
}
