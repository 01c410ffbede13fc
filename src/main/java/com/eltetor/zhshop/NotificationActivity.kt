/*
 * Shows a signed-in user's notifications as one merged list on a wearable screen. onCreate sends
 * the user to login when there is no access token; otherwise it builds the adapter and calls
 * fetchNotifications. That method fires two OkHttp requests in parallel and joins them with a
 * shared counter, so the list is submitted only once both have finished. Tapping an update entry
 * opens its app detail, and the adapter's second callback posts read-all. onResume and onRefresh
 * refetch only when a token exists and the adapter has been built.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.NotificationListResponse
import com.eltetor.zhshop.model.UpdateNotificationListResponse
import com.eltetor.zhshop.ui.NotificationAdapter
import com.eltetor.zhshop.ui.NotificationEntry
import com.eltetor.zhshop.widget.LoadingView
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class NotificationActivity : BaseActivity() {

    private lateinit var authManager: AuthManager
    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var loadingBar: LoadingView
    private lateinit var emptyText: TextView
    private lateinit var adapter: NotificationAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // authManager and the views are assigned before the token check. So after an early return,
        // onResume can still call authManager, but the adapter stays uninitialized, which is why
        // later refetches test ::adapter.isInitialized.
        authManager = AuthManager(this)
        recyclerView = findViewById(R.id.notificationRecyclerView)
        loadingBar = findViewById(R.id.loadingBar)
        emptyText = findViewById(R.id.emptyText)

        if (authManager.getAccessToken() == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setupRecyclerView()
        fetchNotifications()
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        // The first lambda handles an item tap and the second asks for all entries to be marked
        // read.
        adapter = NotificationAdapter(
            { entry ->
                // 只有更新提醒支持点击跳转到应用详情
                if (entry is NotificationEntry.Update) {
                    val app = entry.data.app
                    // isNullOrBlank on app?.id is false for both a null app and a null or blank
                    // id. When it passes, app!! at the next lines cannot throw.
                    if (!app?.id.isNullOrBlank()) {
                        val intent = Intent(this, AppDetailActivity::class.java)
                        intent.putExtra("EXTRA_APP_ID", app!!.id)
                        startActivity(intent)
                    }
                }
            },
            {
                markAllRead()
            }
        )
        recyclerView.adapter = adapter
    }

    private fun fetchNotifications() {
        loadingBar.visibility = View.VISIBLE
        emptyText.visibility = View.GONE

        val client = NetworkClient.getClient(this)

        // These lists are captured by the two callbacks, and each callback writes only its own
        // list. A list stays empty when its request fails, returns an error status or cannot be
        // parsed.
        var regularList: List<NotificationEntry> = emptyList()
        var updateList: List<NotificationEntry> = emptyList()
        // The counter holds one count per request; each request path decrements it once.
        val pendingCount = AtomicInteger(2)

        // Each request calls this once, after its list is set or left empty. For example, the
        // first finisher takes the count from 2 to 1 and returns. The second takes it to 0, and
        // that call alone merges and submits, so it reads both lists.
        fun onPartDone() {
            if (pendingCount.decrementAndGet() > 0) return

            // 两个请求都完成后，合并并排序
            val merged = (regularList + updateList)
                .sortedWith(compareByDescending { it.createdAt ?: "" })

            // OkHttp runs callbacks on its own threads, so view changes are posted to the UI
            // thread.
            runOnUiThread {
                loadingBar.visibility = View.GONE
                if (merged.isEmpty()) {
                    emptyText.visibility = View.VISIBLE
                } else {
                    emptyText.visibility = View.GONE
                }
                // If only one request succeeded, its entries are still shown. If both produced
                // nothing, the empty text is shown instead.
                adapter.submitList(merged)
            }
        }

        // 请求1：常规通知
        val regularUrl = "${NetworkClient.BASE_URL}/notifications?status=all&page=1&page_size=50"

        client.newCall(Request.Builder().url(regularUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Notification", "常规通知拉取失败: ${e.message}")
                onPartDone()
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val bodyStr = response.body?.string()
                    if (response.isSuccessful && bodyStr != null) {
                        try {
                            val json = JsonParser.parseString(bodyStr).asJsonObject
                            // The body must be an object with code 0 and a data field. Any other
                            // shape leaves the list empty without a log entry, while malformed
                            // JSON lands in the catch below.
                            if (json.get("code")?.asInt == 0 && json.has("data")) {
                                val data = json.getAsJsonObject("data")
                                val listResponse = Gson().fromJson(data, NotificationListResponse::class.java)
                                // The write happens on a network thread. The atomic decrement in
                                // onPartDone orders it before the final caller reads the list.
                                regularList = listResponse.list.map { NotificationEntry.Regular(it) }
                            }
                        } catch (e: Exception) {
                            Log.e("Notification", "常规通知解析失败: ${e.message}")
                        }
                    }
                    // This call sits outside the try, so a parse failure still counts this request
                    // as done.
                    onPartDone()
                }
            }
        })

        // 请求2：更新通知
        val updateUrl = "${NetworkClient.BASE_URL}/update-notifications?page=1&page_size=50"

        client.newCall(Request.Builder().url(updateUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Notification", "更新通知拉取失败: ${e.message}")
                onPartDone()
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val bodyStr = response.body?.string()
                    if (response.isSuccessful && bodyStr != null) {
                        try {
                            val json = JsonParser.parseString(bodyStr).asJsonObject
                            if (json.get("code")?.asInt == 0 && json.has("data")) {
                                val data = json.getAsJsonObject("data")
                                val listResponse = Gson().fromJson(data, UpdateNotificationListResponse::class.java)
                                // Wrapping as Update is what makes these entries open app detail
                                // when tapped.
                                updateList = listResponse.list.map { NotificationEntry.Update(it) }
                            }
                        } catch (e: Exception) {
                            Log.e("Notification", "更新通知解析失败: ${e.message}")
                        }
                    }
                    onPartDone()
                }
            }
        })
    }

    /**
     * Sends a POST with an empty JSON body. The list changes only after the server reports
     * success.
     */
    private fun markAllRead() {
        val req = Request.Builder()
            .url("${NetworkClient.BASE_URL}/notifications/read-all")
            .post("".toRequestBody("application/json".toMediaType()))
            .build()
        
        NetworkClient.getClient(this).newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@NotificationActivity, "操作失败", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        runOnUiThread {
                            // Only the local rows are marked read; nothing is fetched again.
                            adapter.markAllRead()
                            Toast.makeText(this@NotificationActivity, "已全部标记为已读", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread {
                            // The HTTP status code is shown so a rejected request can be told
                            // apart from a network failure.
                            Toast.makeText(this@NotificationActivity, "标记失败: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    override fun onRefresh() {
        // Both checks are needed, because after a login redirect the adapter was never created.
        if (authManager.getAccessToken() != null && ::adapter.isInitialized) {
            fetchNotifications()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::recyclerView.isInitialized) {
            // The list style is applied again on every resume, not only in setupRecyclerView.
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        if (authManager.getAccessToken() != null && ::adapter.isInitialized) {
            fetchNotifications()
        }
    }
}
