/*
 * Shows one chat conversation's messages, lets the user send text or link messages, and shows the
 * partner's presence. onCreate reads the conversation id and finishes at once without one. It then
 * binds the views and does a full load of up to 50 messages. onResume starts an 8-second poll of
 * up to 20 messages, and onPause stops it. Both the full load and the poll feed applyMessages,
 * which marks the user's own messages, sorts by time and either replaces the shown list or merges
 * into it. A send first shows a temporary "local_" message, which is swapped for the server's copy
 * when the POST returns or when a poll brings back a matching message. The lifecycle methods also
 * record this conversation as the one being viewed for ChatStandbyService and report the user's
 * own presence as online, away or offline.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ChatApi
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.api.NotificationHelper
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.ChatMessage
import com.eltetor.zhshop.model.Conversation
import com.eltetor.zhshop.model.MessageListResponse
import com.eltetor.zhshop.service.ChatStandbyService
import com.eltetor.zhshop.ui.MessageAdapter
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.LoadingView
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

// Helper to extract user ID from JWT access token payload
private fun AuthManager.getUserIdFromToken(): String? {
    // Returns null when no token is stored, so callers get no user id to compare senders against.
    val token = this.getAccessToken() ?: return null
    // A JWT has the form header.payload.signature, and only the middle segment is read here; the
    // signature is not checked.
    val parts = token.split(".")
    if (parts.size < 2) return null
    return try {
        val payload = parts[1]
        // The payload is base64url-encoded, hence the URL_SAFE flag. A malformed segment or
        // malformed JSON throws and falls to the catch, which returns null.
        val decodedBytes = Base64.decode(payload, Base64.URL_SAFE)
        val decodedString = String(decodedBytes, Charsets.UTF_8)
        // Parsed as a generic Map. "sub" is used when present, "user_id" only when "sub" is
        // absent, and either value is turned into text with toString.
        val jsonObject = Gson().fromJson(decodedString, Map::class.java)
        (jsonObject["sub"] ?: jsonObject["user_id"]) ?.toString()
    } catch (e: Exception) {
        null
    }
}

class ChatDetailActivity : BaseActivity() {

    /**
     * Set in onCreate, which finishes early when the extra is missing; onDestroy therefore checks
     * isInitialized before using it.
     */
    private lateinit var convId: String
    private var convName: String? = null

    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var adapter: MessageAdapter
    private lateinit var progressBar: LoadingView
    private lateinit var emptyState: TextView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var inputEdit: EditText
    private lateinit var sendBtn: TextView
    private val gson = Gson()
    private lateinit var authManager: AuthManager

    /**
     * Set by fetchMessages from the server's total count, falling back to the number of messages
     * received.
     */
    private var total = 0
    /**
     * Creation time of the last element of the most recently fetched list. The same value is
     * passed to markChatSeen.
     */
    private var lastTimestamp: String? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Prevents pollRunnable from being posted twice. onResume sets it after posting, and onPause
     * clears it after removing the callback.
     */
    private var hasStartedPoll = false
    /**
     * Used both as the delay before the first poll after a resume and between polls, so the first
     * poll runs 8 s after resume, not immediately.
     */
    private val pollIntervalMs = 8_000L

    /**
     * Parsed from EXTRA_CONV_JSON; it is null when the extra is absent or unparsable. In that case
     * the chat is treated as one-to-one, but no partner id is known up front.
     */
    private var conversation: Conversation? = null

    /**
     * Reschedules itself after each fetch, so polling runs every 8 s from each resume until
     * onPause removes it.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            fetchRecentMessages()
            handler.postDelayed(this, pollIntervalMs)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_detail)
        // Applied again in onResume, so the style is refreshed each time the screen returns.
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.DETAIL)

        // Without a conversation id nothing can be loaded. finish plus return leaves every
        // lateinit field after this point unset.
        convId = intent.getStringExtra("EXTRA_CONV_ID") ?: run {
            Toast.makeText(this, "会话不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        convName = intent.getStringExtra("EXTRA_CONV_NAME")
        val convJson = intent.getStringExtra("EXTRA_CONV_JSON")
        // runCatching turns malformed JSON into null instead of an exception.
        conversation = convJson?.let { runCatching { gson.fromJson(it, Conversation::class.java) }.getOrNull() }

        recyclerView = findViewById(R.id.chatMessageRecyclerView)
        progressBar = findViewById(R.id.chatMsgProgress)
        emptyState = findViewById(R.id.chatMsgEmpty)
        titleView = findViewById(R.id.chatDetailTitle)
        subtitleView = findViewById(R.id.chatDetailSubtitle)
        inputEdit = findViewById(R.id.chatMsgInput)
        sendBtn = findViewById(R.id.chatMsgSendBtn)
        authManager = AuthManager(this)

        titleView.text = convName ?: "聊天"
        titleView.isSelected = true
        titleView.post { titleView.requestFocus() }

        // 副标题始终初始隐藏，in-chat 状态仅来自 presence API
        subtitleView.visibility = View.GONE

        // 单聊：从 conversation.ownerId 获取 partner userId，查询 presence
        val partnerId = if (conversation?.type != "group") conversation?.ownerId else null
        // Group chats and conversations without an owner id skip this step. applyMessages can
        // still find a partner later from the senders of received messages.
        if (!partnerId.isNullOrBlank()) {
            fetchPartnerPresence(partnerId)
        }

        findViewById<View>(R.id.chatDetailBack).setOnClickListener { finish() }
        findViewById<View>(R.id.chatDetailInfoBtn).setOnClickListener {
            Toast.makeText(this, "会话详情敬请期待", Toast.LENGTH_SHORT).show()
        }
        sendBtn.setOnClickListener {
            // Shrinks the button to 85% over 60 ms, then restores it over 120 ms. sendMessage runs
            // at once, not after the animation.
            sendBtn.animate().scaleX(0.85f).scaleY(0.85f).setDuration(60).withEndAction {
                sendBtn.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }.start()
            sendMessage()
        }

        // 加号按钮：发送链接
        findViewById<View>(R.id.chatMsgPlusBtn).setOnClickListener {
            showLinkDialog()
        }

        setupRecyclerView()
        // Initial full load; polling only starts from onResume.
        fetchMessages()
    }

    override fun onResume() {
        super.onResume()
        // 标记当前正在查看该会话
        ChatStandbyService.activeViewingConvId = convId
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.DETAIL)
        // Presence is reported only while a token is stored; the same check guards the away and
        // offline updates.
        if (authManager.getAccessToken() != null) {
            updatePresence("online")
        }
        // onResume also runs right after onCreate, so this schedules the first poll too.
        if (!hasStartedPoll) {
            handler.postDelayed(pollRunnable, pollIntervalMs)
            hasStartedPoll = true
        }
    }

    override fun onPause() {
        super.onPause()
        // 离开时清空当前查看的会话
        if (ChatStandbyService.activeViewingConvId == convId) {
            ChatStandbyService.activeViewingConvId = null
        }
        // Stops polling while the screen is hidden. Resetting the flag lets the next onResume
        // schedule the poll again.
        handler.removeCallbacks(pollRunnable)
        hasStartedPoll = false
        if (authManager.getAccessToken() != null) {
            updatePresence("away")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 缺少会话 ID 时 onCreate 已提前结束，字段均未初始化
        if (!::convId.isInitialized) return
        if (ChatStandbyService.activeViewingConvId == convId) {
            ChatStandbyService.activeViewingConvId = null
        }
        handler.removeCallbacks(pollRunnable)
        if (authManager.getAccessToken() != null) {
            // Reports offline when the screen is destroyed, after onPause has already sent away.
            updatePresence("offline")
        }
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        adapter = MessageAdapter(
            onImageClick = { url ->
                try {
                    // Image taps that no app can open are ignored silently, whereas file and link
                    // taps show a toast.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) { }
            },
            onFileClick = { fileUrl, fileName ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl)))
                } catch (_: Exception) {
                    Toast.makeText(this, "无法打开文件", Toast.LENGTH_SHORT).show()
                }
            },
            onLinkClick = { url ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) {
                    Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
                }
            }
        )
        recyclerView.adapter = adapter
    }

    private fun fetchMessages() {
        progressBar.visibility = View.VISIBLE
        // Full load of one page of up to 50 messages; which messages that page holds depends on
        // the server's ordering.
        val url = "${NetworkClient.BASE_URL}/chat/conversations/$convId/messages?page_size=50"
        val req = Request.Builder().url(url).build()
        NetworkClient.getClient(this).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@ChatDetailActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = response.body?.string()
                    // Hides the loader before parsing, so it is gone on every path that reaches
                    // onResponse.
                    runOnUiThread { progressBar.visibility = View.GONE }
                    if (response.isSuccessful && body != null) {
                        try {
                            val type = object : TypeToken<ApiResponse<MessageListResponse>>() {}.type
                            val resp: ApiResponse<MessageListResponse> = gson.fromJson(body, type)
                            val list = resp.data?.list ?: emptyList()
                            total = resp.data?.total ?: list.size
                            // applyMessages is posted to the UI thread, while lastTimestamp and
                            // markChatSeen run here on the OkHttp thread right after the post.
                            runOnUiThread { applyMessages(list, /*replaceAll=*/true) }
                            // 记录最后一条消息时间戳并标记已读
                            lastTimestamp = list.lastOrNull()?.createdAt
                            // Marks the conversation seen up to that timestamp. This is skipped
                            // when the list is empty or its last message has no createdAt.
                            lastTimestamp?.let { NotificationHelper.markChatSeen(this@ChatDetailActivity, convId, it) }
                        } catch (e: Exception) {
                            runOnUiThread {
                                Toast.makeText(this@ChatDetailActivity, "解析失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@ChatDetailActivity, "加载失败: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /** 增量拉取新消息（自动轮询） */
    private fun fetchRecentMessages() {
        // Fetches up to 20 messages per poll. applyMessages merges them with what is already shown
        // instead of replacing it.
        val url = "${NetworkClient.BASE_URL}/chat/conversations/$convId/messages?page_size=20"
        val req = Request.Builder().url(url).build()
        NetworkClient.getClient(this).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { /* 轮询失败静默 */ }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = response.body?.string()
                    if (response.isSuccessful && body != null) {
                        val list = try {
                            val type = object : TypeToken<ApiResponse<MessageListResponse>>() {}.type
                            val resp: ApiResponse<MessageListResponse> = gson.fromJson(body, type)
                            resp.data?.list ?: emptyList()
                        } catch (_: Exception) {
                            // A parse failure leaves onResponse quietly. use is inline, so the
                            // response is still closed.
                            return
                        }
                        // 更新最后一条消息时间戳并标记已读
                        list.lastOrNull()?.createdAt?.let {
                            lastTimestamp = it
                            NotificationHelper.markChatSeen(this@ChatDetailActivity, convId, it)
                        }
                        runOnUiThread { applyMessages(list, /*replaceAll=*/false) }
                    }
                }
            }
        })
    }

    /** 应用消息列表到 adapter */
    private fun applyMessages(rawList: List<ChatMessage>, replaceAll: Boolean) {
        // Reads the user id from the token on every call. A message the server did not flag, but
        // whose senderId equals that id, is copied with isFromMe set so the adapter shows it as
        // the user's own.
        val currentUserId = authManager.getUserIdFromToken()
        val list = rawList.map { m ->
            if (!m.isFromMe && m.senderId == currentUserId) m.copy(isFromMe = true) else m
        }

        if (replaceAll) {
            // Replace path: the sorted list replaces the adapter's contents, and this is the only
            // path that can show the empty state.
            val sorted = sortByTimeAsc(list)
            if (sorted.isEmpty()) {
                emptyState.visibility = View.VISIBLE
            } else emptyState.visibility = View.GONE
            adapter.submitList(sorted)
            scrollToBottom()
            // 从消息发送者获取对方 ID 拉取 presence
            if (conversation?.type != "group") {
                // The first message not from the user names the partner. This lets presence be
                // queried even when the conversation gave no owner id, and it runs on every full
                // load.
                val partnerId = list.firstOrNull { !it.isFromMe && !it.senderId.isNullOrBlank() }?.senderId
                if (partnerId != null) fetchPartnerPresence(partnerId)
            }
        } else {
            // Merge path: reads what the adapter currently holds and compares it with the polled
            // list.
            val existingItems = adapter.items
            if (existingItems.isEmpty()) {
                // 首次加载或列表尚未就绪
                if (list.isNotEmpty()) {
                    val sorted = sortByTimeAsc(list)
                    emptyState.visibility = View.GONE
        adapter.submitList(sorted)
                    scrollToBottom()
                }
            } else {
                // 增量：替换本地临时消息（local_ 开头）并追加新消息
                val serverById = list.associateBy { it.id }
                val result = mutableListOf<ChatMessage>()
                var changed = false
                for (item in existingItems) {
                    // A temporary message is matched to the first polled message with the same
                    // senderId and content. For example, local "hi" from u1 is replaced by the
                    // server's "hi" from u1, in the same position before sorting.
                    if (item.id.startsWith("local_")) {
                        val match = list.firstOrNull { it.senderId == item.senderId && it.content == item.content }
                        if (match != null) {
                            result.add(serverById[match.id] ?: match.copy(isFromMe = true))
                            changed = true
                            continue
                        }
                    }
                    result.add(item)
                }
                // 追加列表中独有的新消息
                val resultIds = result.map { it.id }.toHashSet()
                val extras = list.filter { it.id !in resultIds }
                // The list is resubmitted and scrolled only when something changed, so a quiet
                // poll leaves the list and the scroll position alone.
                if (extras.isNotEmpty() || changed) {
                    val sorted = sortByTimeAsc(result + extras)
                    if (extras.isNotEmpty()) emptyState.visibility = View.GONE
                    adapter.submitList(sorted)
                    scrollToBottom()
                }
            }
        }
    }

    /** 消息按时间升序排列（最新在底部） */
    private fun sortByTimeAsc(list: List<ChatMessage>): List<ChatMessage> {
        // Ties in time are broken by id. Missing or unparsable times become Long.MIN_VALUE and
        // sort first.
        return list.sortedWith(compareBy({ parseTimestamp(it.createdAt) }, { it.id }))
    }

    /** 解析 ISO 8601 时间戳 → 毫秒 */
    private fun parseTimestamp(ts: String?): Long {
        if (ts.isNullOrBlank()) return Long.MIN_VALUE
        // Keeps the first 19 characters, the length of the pattern below. This drops fractional
        // seconds and any offset, and the remaining time is read as UTC.
        val safe = ts.take(19) // 截掉时区
        return try {
            // A string that does not fit the pattern throws a ParseException, which the catch
            // turns into Long.MIN_VALUE.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }
            sdf.parse(safe)?.time ?: Long.MIN_VALUE
        } catch (e: Exception) { Long.MIN_VALUE }
    }

    /** 滚动到列表最底端（最新消息） */
    private fun scrollToBottom() {
        // The count comes from the adapter. Posting runs the scroll after the current UI work,
        // such as laying out newly submitted items.
        val lastPos = (recyclerView.adapter?.itemCount ?: 0) - 1
        if (lastPos < 0) return
        recyclerView.post { recyclerView.scrollToPosition(lastPos) }
    }

    /** 显示发送链接对话框 */
    private fun showLinkDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_send_link, null)
        val etUrl = view.findViewById<android.widget.EditText>(R.id.etLinkUrl)
        val etTitle = view.findViewById<android.widget.EditText>(R.id.etLinkTitle)
        val etDesc = view.findViewById<android.widget.EditText>(R.id.etLinkDesc)

        AlertDialog.Builder(this)
            .setTitle("发送链接")
            .setView(view)
            .setPositiveButton("发送") { _, _ ->
                val url = etUrl.text.toString().trim()
                // return@setPositiveButton only leaves the click lambda; the dialog still closes,
                // because AlertDialog buttons dismiss it by default.
                if (url.isEmpty()) {
                    Toast.makeText(this, "请输入链接 URL", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val title = etTitle.text.toString().trim()
                val desc = etDesc.text.toString().trim()
                // Title and description may be empty; sendLinkMessage leaves empty ones out of
                // extra.
                sendLinkMessage(url, title, desc)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 发送 link 类型消息 */
    private fun sendLinkMessage(url: String, title: String, desc: String) {
        if (authManager.getAccessToken() == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // Disables the text send button while the link request is in flight; both callbacks
        // re-enable it.
        sendBtn.isEnabled = false
        val extra = mutableMapOf<String, String>()
        if (title.isNotBlank()) extra["link_title"] = title
        if (desc.isNotBlank()) extra["link_description"] = desc
        val payload = mutableMapOf<String, Any>(
            "type" to "link",
            "content" to url
        )
        // extra is attached only when at least one field is set. For example, a title alone gives
        // {"type":"link","content":url,"extra":{"link_title":title}}.
        if (extra.isNotEmpty()) payload["extra"] = extra
        val json = gson.toJson(payload)
        val body = json.toRequestBody("application/json".toMediaType())
        val messagesUrl = "${NetworkClient.BASE_URL}/chat/conversations/$convId/messages"
        val req = Request.Builder().url(messagesUrl).post(body).build()

        val tempId = "local_${System.currentTimeMillis()}"
        val nowStr = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(java.util.Date())
        // The temporary link message is appended immediately, with a local_ id and the current
        // local time formatted without an offset.
        val myMsg = ChatMessage(tempId, "link", url, null,
            extra = if (extra.isNotEmpty()) extra else null, createdAt = nowStr, isFromMe = true)
        adapter.append(listOf(myMsg))
        emptyState.visibility = View.GONE
        scrollToBottom()

        NetworkClient.getClient(this).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    sendBtn.isEnabled = true
                    Toast.makeText(this@ChatDetailActivity, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                val resBody = response.body?.string()
                // The button is re-enabled before parsing, so it comes back whatever the outcome.
                runOnUiThread { sendBtn.isEnabled = true }
                if (response.isSuccessful && resBody != null) {
                    try {
                        val type = object : TypeToken<ApiResponse<ChatMessage>>() {}.type
                        val resp: ApiResponse<ChatMessage> = gson.fromJson(resBody, type)
                        val serverMsg = resp.data
                        if (serverMsg != null) {
                            runOnUiThread {
                                val replacement = serverMsg.copy(isFromMe = true)
                                adapter.replaceById(tempId, replacement)
                                scrollToBottom()
                            }
                        }
                    } catch (_: Exception) { }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@ChatDetailActivity, "发送失败: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /** 发送消息 */
    private fun sendMessage() {
        val content = inputEdit.text.toString().trim()
        // Input that is only whitespace sends nothing.
        if (content.isEmpty()) return
        if (authManager.getAccessToken() == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // The field is cleared before the request, so after a failed send the text remains only in
        // the temporary message.
        inputEdit.setText("")
        sendBtn.isEnabled = false
        val json = gson.toJson(mapOf("type" to "text", "content" to content))
        val body = json.toRequestBody("application/json".toMediaType())
        val url = "${NetworkClient.BASE_URL}/chat/conversations/$convId/messages"
        val req = Request.Builder().url(url).post(body).build()

        // 乐观插入：先用本地临时消息渲染，不等服务器
        val tempId = "local_${System.currentTimeMillis()}"
        val nowStr = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(java.util.Date())
        // This sender id lets the poll merge in applyMessages match the temporary message to the
        // server's copy by senderId and content.
        val myId = authManager.getUserIdFromToken()
        val myMsg = ChatMessage(tempId, "text", content, myId, createdAt = nowStr, isFromMe = true)
        adapter.append(listOf(myMsg))
        emptyState.visibility = View.GONE
        // 滚到底部
        val lastPos = (recyclerView.adapter?.itemCount ?: 0) - 1
        // Scrolls immediately here, instead of posting the scroll as scrollToBottom does.
        if (lastPos >= 0) recyclerView.scrollToPosition(lastPos)

        NetworkClient.getClient(this).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    sendBtn.isEnabled = true
                    // 保留乐观消息，仅 toast 提示
                    Toast.makeText(this@ChatDetailActivity, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                val resBody = response.body?.string()
                runOnUiThread { sendBtn.isEnabled = true }
                if (response.isSuccessful && resBody != null) {
                    try {
                        val type = object : TypeToken<ApiResponse<ChatMessage>>() {}.type
                        val resp: ApiResponse<ChatMessage> = gson.fromJson(resBody, type)
                        val serverMsg = resp.data
                        if (serverMsg != null) {
                            runOnUiThread {
                                // 用服务端真实 id 替换本地临时 id，并标记 isFromMe = true
                                val replacement = serverMsg.copy(isFromMe = true)
                                adapter.replaceById(tempId, replacement)
                                scrollToBottom()
                            }
                        }
                    } catch (_: Exception) { }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@ChatDetailActivity, "发送失败: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    // ──── On-Chat 状态推送 ──────────────────────────────────────────

    /** 更新自身 on-chat 状态 */
    private fun updatePresence(status: String) {
        ChatApi.updatePresence(this, status)
    }

    /** 获取对方 on-chat 状态 */
    private fun fetchPartnerPresence(partnerId: String) {
        // Blank ids are ignored.
        if (partnerId.isBlank()) return
        // Only the first entry is used, since one id was requested. On failure or an empty result,
        // the subtitle stays as it was, which is hidden at first.
        ChatApi.getPresenceBatch(this, listOf(partnerId)) { res ->
            res.getOrNull()?.firstOrNull()?.let { p ->
                runOnUiThread {
                    subtitleView.visibility = View.VISIBLE
                    // Any status other than online, away or busy shows the offline label.
                    when (p.status) {
                        "online" -> {
            subtitleView.text = "● 在线"
            // The colours are ARGB hex strings parsed by Color.parseColor.
            subtitleView.setTextColor(android.graphics.Color.parseColor("#FF2ECC71"))
                        }
                        "away" -> {
            subtitleView.text = "● 离开"
            subtitleView.setTextColor(android.graphics.Color.parseColor("#FFFFB300"))
                        }
                        "busy" -> {
            subtitleView.text = "● 忙碌"
            subtitleView.setTextColor(android.graphics.Color.parseColor("#FFFF3D00"))
                        }
                        else -> {
                            subtitleView.text = "○ 离线"
                            subtitleView.setTextColor(android.graphics.Color.parseColor("#88FFFFFF"))
                        }
                    }
                }
            }
        }
    }
}
