/*
 * Posts Android notifications on two channels. General messages go to a default-importance channel
 * and open NotificationActivity; chat messages go to a high-importance channel and open
 * ChatDetailActivity for one conversation. Each post calls ensureChannel, then canNotify, and
 * returns silently when notifications are off or the channel is disabled. The remaining functions
 * keep state in private SharedPreferences for callers: per-conversation mute flags, a
 * per-conversation last-seen createdAt watermark, and per-message flags recording that a
 * notification was already sent.
 */
package com.eltetor.zhshop.api

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.eltetor.zhshop.ChatDetailActivity
import com.eltetor.zhshop.NotificationActivity
import com.eltetor.zhshop.R

// =========================================================================
// 系统通知工具：更新 / 通用通知 / 聊天消息通知 + 后台轮询状态管理
// =========================================================================

object NotificationHelper {
    const val CHANNEL_ID = "zhshop_notifications"
    const val CHANNEL_NAME = "zhshop 通知"
    /**
     * Every general notification uses this id, so a new one replaces the previous one instead of
     * stacking.
     */
    private const val NOTIF_ID = 1001

    /** 聊天消息通知渠道（与系统通知分开） */
    const val CHAT_CHANNEL_ID = "zhshop_chat_messages"
    const val CHAT_CHANNEL_NAME = "聊天消息"

    /** 后台轮询状态的 SharedPreferences */
    private const val POLL_PREFS = "notif_poll_prefs"
    /** 按会话存最新已读消息的 createdAt 水位 */
    private const val KEY_CHAT_LAST_SEEN_PREFIX = "chat_last_seen_"
    /** 标记某条消息已经发过系统通知，避免重启轮询时重弹 */
    private const val KEY_NOTIFIED_MSG_PREFIX = "notified_msg_"

    /** 会话级静音配置 sharedPreferences */
    private const val MUTE_PREFS = "chat_mute_prefs"

    /** 聊天通知 ID 起始值 */
    private const val CHAT_NOTIF_ID_BASE = 2000

    /**
     * Creates each channel only if it is absent, so calling this before every post costs little.
     * Channels that already exist are left as they are, and below Android O the method does
     * nothing.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "zhshop 应用消息与应用更新通知"
                    enableVibration(true)
                    enableLights(true)
                }
                mgr.createNotificationChannel(channel)
            }
            // 聊天通知渠道使用 IMPORTANCE_HIGH
            if (mgr.getNotificationChannel(CHAT_CHANNEL_ID) == null) {
                val chatChannel = NotificationChannel(
                    CHAT_CHANNEL_ID,
                    CHAT_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "私聊与群聊新消息通知"
                    enableVibration(true)
                    enableLights(true)
                }
                mgr.createNotificationChannel(chatChannel)
            }
        }
    }

    /** 系统通知总开关关闭或渠道被设为 NONE 时不发送 */
    private fun canNotify(context: Context, channelId: String): Boolean {
        // If querying the master switch fails, the error is ignored and the check continues as if
        // notifications were enabled.
        try {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                Log.w("NotificationHelper", "系统通知总开关已关闭，跳过发送 channel=$channelId")
                return false
            }
        } catch (e: Exception) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // A missing channel counts as allowed, as does any failure while reading it. Only
                // importance NONE stops the post.
                val channel = mgr.getNotificationChannel(channelId) ?: return true
                if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    Log.w("NotificationHelper", "通知渠道 importance=NONE，跳过发送 channel=$channelId")
                    return false
                }
            } catch (e: Exception) {
            }
        }
        return true
    }

    fun postNotification(context: Context, title: String, content: String) {
        ensureChannel(context)
        if (!canNotify(context, CHANNEL_ID)) return

        // 构建跳转通知页的 PendingIntent
        val intent = Intent(context, NotificationActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all general
        // notifications. The intent carries no extras, so nothing is overwritten.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // 声音 + 震动
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.notify(NOTIF_ID, notification)
        } catch (e: SecurityException) {
            Log.e("NotificationHelper", "缺少通知权限，发送失败", e)
        } catch (e: Throwable) {
            Log.e("NotificationHelper", "发送系统通知异常", e)
        }
    }

    /** 在新消息出现时弹出聊天通知，点击跳到具体对话。
     *  conversationId：对应 ChatDetailActivity 的会话 id
     *  messageId：用于生成通知 id 与 PendingIntent 请求码 */
    fun postChatMessage(
        context: Context,
        conversationId: String,
        conversationName: String,
        senderName: String,
        content: String,
        messageId: String? = null,
    ) {
        ensureChannel(context)
        if (!canNotify(context, CHAT_CHANNEL_ID)) return

        val intent = Intent(context, ChatDetailActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("EXTRA_CONV_ID", conversationId)
            putExtra("EXTRA_CONV_NAME", conversationName)
        }
        // Intents that differ only in extras resolve to the same PendingIntent. The request code
        // is therefore derived from the conversation and message ids, so one conversation's extras
        // do not overwrite another's. A null messageId leaves only the conversation id in the
        // hash.
        val pendingIntent = PendingIntent.getActivity(
            context,
            (conversationId + (messageId ?: "")).hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Gives "sender · conversation" when a sender is known, and just the conversation name
        // when the sender is blank.
        val title = if (senderName.isNotBlank()) "$senderName · $conversationName" else conversationName
        val builder = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 按消息 id（无则按会话 id）生成 notify id
            val notifId = CHAT_NOTIF_ID_BASE + ((messageId?.hashCode() ?: conversationId.hashCode()) and 0x3FFF)
            mgr.notify(notifId, builder.build())
        } catch (e: SecurityException) {
            Log.e("NotificationHelper", "缺少通知权限，聊天通知发送失败", e)
        } catch (e: Throwable) {
            Log.e("NotificationHelper", "发送聊天通知异常", e)
        }
    }

    // ==================== 会话级通知静音 ====================

    fun setConversationMuted(context: Context, conversationId: String, muted: Boolean) {
        // The key is the raw conversationId in its own file, so it cannot clash with the keys in
        // POLL_PREFS. postChatMessage never reads this flag, so callers must check
        // isConversationMuted themselves.
        context.getSharedPreferences(MUTE_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(conversationId, muted).apply()
    }

    fun isConversationMuted(context: Context, conversationId: String): Boolean {
        return context.getSharedPreferences(MUTE_PREFS, Context.MODE_PRIVATE)
            .getBoolean(conversationId, false)
    }

    // ==================== 聊天消息去重水位 ====================

    fun getChatLastSeen(context: Context, conversationId: String): String {
        // Returns an empty string when nothing has been stored for the conversation.
        return context.getSharedPreferences(POLL_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CHAT_LAST_SEEN_PREFIX + conversationId, "") ?: ""
    }

    fun markChatSeen(context: Context, conversationId: String, lastMessageCreatedAt: String) {
        // Blank values are ignored, so they never overwrite a stored watermark.
        if (lastMessageCreatedAt.isBlank()) return
        val prefs = context.getSharedPreferences(POLL_PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_CHAT_LAST_SEEN_PREFIX + conversationId, "") ?: ""
        // 仅当大于现有水位时才推进，避免乱序
        if (lastMessageCreatedAt > existing) {
            prefs.edit().putString(KEY_CHAT_LAST_SEEN_PREFIX + conversationId, lastMessageCreatedAt).apply()
        }
    }

    fun isChatMessageNotified(context: Context, messageId: String): Boolean {
        // A blank id is never reported as notified and is never stored by markChatMessageNotified.
        // A message without an id can therefore be notified repeatedly.
        if (messageId.isBlank()) return false
        return context.getSharedPreferences(POLL_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_NOTIFIED_MSG_PREFIX + messageId, false)
    }

    fun markChatMessageNotified(context: Context, messageId: String) {
        if (messageId.isBlank()) return
        // Adds one boolean key per message id, and nothing in this file removes them, so the file
        // grows with each notified message.
        context.getSharedPreferences(POLL_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_NOTIFIED_MSG_PREFIX + messageId, true).apply()
    }
}
