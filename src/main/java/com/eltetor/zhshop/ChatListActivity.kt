/*
 * Shows the signed-in user's chat conversations in a wearable list and reloads them on every
 * resume. Each reload checks for an access token and fetches conversations through a ChatApi
 * callback, then switches to the UI thread. There it collapses entries that share a logical
 * conversation key, requests presence for direct-chat peers and reports this user as online. A tap
 * opens the detail screen with the conversation passed as JSON, and a long press toggles mute,
 * after which the muted set is reread into the adapter.
 */
package com.eltetor.zhshop

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.wear.widget.WearableRecyclerView

import com.google.gson.Gson
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ChatApi
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NotificationHelper
import com.eltetor.zhshop.model.Conversation
import com.eltetor.zhshop.ui.ConversationAdapter
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.LoadingView

class ChatListActivity : BaseActivity() {

    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: LoadingView
    private lateinit var emptyState: View
    private lateinit var needLoginView: View
    private lateinit var adapter: ConversationAdapter
    private val gson = Gson()

    /**
     * This is assigned in onCreate, and refresh reads it through a safe call, so a null manager
     * yields a null token and the login prompt.
     */
    private var authManager: AuthManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.DETAIL)

        recyclerView = findViewById(R.id.chatListRecyclerView)
        // Insets depend on the recycler view's initial padding, so apply them after lookup
        applySystemBarInsets()

        progressBar = findViewById(R.id.chatListProgress)
        emptyState = findViewById(R.id.chatListEmpty)
        needLoginView = findViewById(R.id.chatNeedLogin)

        authManager = AuthManager(this)

        findViewById<View>(R.id.chatBackBtn).setOnClickListener { finish() }
        findViewById<View>(R.id.chatCreateBtn).visibility = View.GONE

        findViewById<View>(R.id.chatGoLoginBtn).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized check avoids reading the lateinit field before onCreate has assigned
        // it.
        if (::recyclerView.isInitialized) ListStyleManager.applyToRecyclerView(this, recyclerView)
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.DETAIL)
        refresh()
    }

    /**
     * Routes the base class's refresh hook to the same token check and reload that onResume uses.
     */
    override fun onRefresh() { refresh() }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        adapter = ConversationAdapter(
            onClick = { conv ->
                val intent = Intent(this, ChatDetailActivity::class.java)
                intent.putExtra("EXTRA_CONV_ID", conv.id)
                intent.putExtra("EXTRA_CONV_NAME", conv.displayName)
                // 把会话 JSON 传入详情页
                intent.putExtra("EXTRA_CONV_JSON", gson.toJson(conv))
                startActivity(intent)
            },
            onLongClick = { conv -> showMuteDialog(conv) }
        )
        recyclerView.adapter = adapter
        // This must follow the adapter assignment, because refreshMuteIndicators writes into the
        // adapter.
        refreshMuteIndicators()
    }

    private fun applySystemBarInsets() {
        // Any exception in this block, such as a missing top bar view, is swallowed, and the
        // screen then keeps its layout padding unchanged.
        runCatching {
            val topBar = findViewById<LinearLayout>(R.id.chatListTopBar)
            val root = window.decorView.findViewById<View>(android.R.id.content)
            // The starting paddings let applyInsets tell whether an inset was already added, so
            // repeated dispatches do not stack. For example, with a top padding of 8 and an inset
            // of 24, the first pass sets 32, and later passes see 32, which differs from 8, and
            // skip.
            val initialTopPadding = topBar.paddingTop
            val initialBottomPadding = recyclerView.paddingBottom

            fun applyInsets(bottom: Int, top: Int) {
                // The top inset is added only when it is positive, while the bottom branch runs
                // even for a zero inset, which still turns off clipping.
                if (top > 0 && topBar.paddingTop == initialTopPadding) {
                    topBar.setPadding(topBar.paddingStart, initialTopPadding + top, topBar.paddingEnd, topBar.paddingBottom)
                }
                if (recyclerView.paddingBottom == initialBottomPadding) {
                    recyclerView.setPadding(
                        recyclerView.paddingStart,
                        recyclerView.paddingTop,
                        recyclerView.paddingEnd,
                        initialBottomPadding + bottom
                    )
                    // With clipping off, list items can scroll through the padded bottom area
                    // instead of being cut at its edge.
                    recyclerView.clipToPadding = false
                }
            }

            // API 30 and above read insets from the platform type, and older devices go through
            // the compat wrapper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                root.setOnApplyWindowInsetsListener { _, insets ->
                    val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                    applyInsets(systemBars.bottom, systemBars.top)
                    // The insets are returned unconsumed, so child views still receive them.
                    insets
                }
            } else {
                ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                    val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    applyInsets(systemBars.bottom, systemBars.top)
                    insets
                }
            }
            // This forces a dispatch, so the listener runs even if insets were delivered before it
            // was attached.
            ViewCompat.requestApplyInsets(root)
        }
    }

    private fun showMuteDialog(conv: Conversation) {
        // The state is captured when the dialog opens, and choosing the item writes its inverse.
        val muted = NotificationHelper.isConversationMuted(this, conv.id)
        // There is only one item, so the click handler ignores which index was chosen.
        val items = if (muted) arrayOf("取消免打扰") else arrayOf("开启免打扰")
        AlertDialog.Builder(this)
            .setTitle(conv.displayName)
            .setItems(items) { _, _ ->
                NotificationHelper.setConversationMuted(this, conv.id, !muted)
                Toast.makeText(this, if (!muted) "已开启免打扰" else "已取消免打扰", Toast.LENGTH_SHORT).show()
                refreshMuteIndicators()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun refreshMuteIndicators() {
        val prefs = getSharedPreferences("chat_mute_prefs", Context.MODE_PRIVATE)
        // Only keys whose stored value is true count as muted, and entries saved as false are left
        // out.
        adapter.setMutedIds(prefs.all.keys.filter { prefs.getBoolean(it, false) }.toSet())
    }

    private fun refresh() {
        val token = authManager?.getAccessToken()
        // The network call is skipped here, and the list keeps whatever it showed before.
        if (token.isNullOrBlank()) {
            emptyState.visibility = View.GONE
            needLoginView.visibility = View.VISIBLE
            return
        }
        needLoginView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        // The result callback is handled through runOnUiThread, because it touches views and the
        // adapter.
        ChatApi.getConversations(this) { result ->
            runOnUiThread {
                progressBar.visibility = View.GONE
                result.fold(
                    onSuccess = { rawList ->
                        if (rawList.isEmpty()) {
                            emptyState.visibility = View.VISIBLE
                        } else {
                            emptyState.visibility = View.GONE
                        }
                        // 按逻辑会话键去重显示，仅保留相同逻辑会话的第一条记录
                        // direct: key = "direct_" + ownerId (或 name/id)； group: key = "group_" + id
                        val seen = mutableSetOf<String>()
                        val deduped = mutableListOf<Conversation>()
                        for (c in rawList) {
                            // As an example, a direct entry with no ownerId and name "a" gets the
                            // key "direct_a". Two direct entries with ownerId "u1" share the key
                            // "direct_u1", while groups only collapse when their ids are equal.
                            val key = if (c.type == "direct") {
                                val ownerId = c.ownerId ?: c.name ?: c.id
                                "direct_" + ownerId
                            } else {
                                "group_" + c.id
                            }
                            // Set.add returns false for a key already seen, so later duplicates
                            // are dropped and the server's order is kept.
                            if (seen.add(key)) {
                                deduped.add(c)
                            }
                        }

                        adapter.submitList(deduped)

                        // Collect real userIds to query presence (for direct conversations prefer ownerId,
                        // fallback to the last message senderId)
                        val ownerIds = rawList.mapNotNull { c ->
                            if (c.type == "direct") c.ownerId ?: c.lastMessage?.senderId else null
                        }.filter { it.isNotBlank() }.distinct()

                        if (ownerIds.isNotEmpty()) fetchPresences(ownerIds)

                        updatePresence("online")
                    },
                    onFailure = { err ->
                        Toast.makeText(this, "加载失败: ${err.message}", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }

    /**
     * The peer IDs come from the raw list, and a failed lookup is ignored without any message.
     */
    private fun fetchPresences(userIds: List<String>) {
        ChatApi.getPresenceBatch(this, userIds) { result ->
            result.onSuccess { list ->
                val map = list.associateBy { it.userId }
                // associateBy keeps the last entry for a repeated userId.
                runOnUiThread { adapter.setPresence(map) }
            }
        }
    }

    private fun updatePresence(status: String) {
        // The call's result is not observed, and it runs after every successful load.
        ChatApi.updatePresence(this, status)
    }
}
