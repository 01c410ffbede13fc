/*
 * Shows a ranked user list for one of three categories ("upload", "review", "sponsor"), picked by
 * tabs, and lets a long press attach a note to a user. onCreate wires the views and then calls
 * switchTab, which restyles the tabs, shows the sponsor button only for "sponsor", and calls
 * fetchLeaderboard. fetchLeaderboard GETs the list on OkHttp's background thread, parses it into
 * LeaderboardEntry objects and installs a new adapter on the UI thread. A long press opens
 * showAnnotationDialog, whose save button calls submitAnnotation. On success that method reloads
 * whatever category currentType holds at that moment.
 */
package com.eltetor.zhshop

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.LeaderboardEntry
import com.eltetor.zhshop.ui.LeaderboardAdapter
import com.eltetor.zhshop.ui.UserProfileDialog
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.ExpressiveMotion
import com.eltetor.zhshop.widget.LoadingView
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class LeaderboardActivity : BaseActivity() {
    /**
     * Intent extra that picks the starting category; an unknown value selects no tab but is still
     * requested from the server.
     */
    companion object { const val EXTRA_TYPE = "extra_type" }

    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: LoadingView
    private lateinit var emptyState: TextView
    private lateinit var btnSponsor: TextView
    private lateinit var tabUpload: TextView
    private lateinit var tabReview: TextView
    private lateinit var tabSponsor: TextView
    private lateinit var authManager: AuthManager
    private val gson = Gson()
    /**
     * Updated by every switchTab call; submitAnnotation reads it to reload the category shown when
     * a save succeeds.
     */
    private var currentType = "upload"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)
        // The same background mode is reapplied in onResume.
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)
        title = "用户榜"

        authManager = AuthManager(this)
        recyclerView = findViewById(R.id.leaderboardRecyclerView)
        progressBar = findViewById(R.id.leaderboardProgress)
        emptyState = findViewById(R.id.leaderboardEmpty)
        btnSponsor = findViewById(R.id.btnSponsor)
        tabUpload = findViewById(R.id.tabUpload)
        tabReview = findViewById(R.id.tabReview)
        tabSponsor = findViewById(R.id.tabSponsor)
        // Applied once here and again on every onResume.
        ListStyleManager.applyToRecyclerView(this, recyclerView)

        // Tab switching
        ExpressiveMotion.applyExpressiveSpring(tabUpload) { switchTab("upload") }
        // Each tab passes the same literal key that switchTab matches against, so these strings
        // must stay in step with the tabs list there.
        ExpressiveMotion.applyExpressiveSpring(tabReview) { switchTab("review") }
        ExpressiveMotion.applyExpressiveSpring(tabSponsor) { switchTab("sponsor") }

        // The button is hidden except on the "sponsor" tab, so this path is only reachable from
        // there.
        ExpressiveMotion.applyExpressiveSpring(btnSponsor) {
            startActivity(Intent(this, SponsorApplyActivity::class.java))
        }

        // A missing extra, or a missing intent, falls back to "upload".
        val initialType = intent?.getStringExtra(EXTRA_TYPE) ?: "upload"
        switchTab(initialType)
    }

    /**
     * Highlights the tab whose key equals type exactly and dims the others, then loads that
     * category; re-tapping the current tab repeats the request.
     */
    private fun switchTab(type: String) {
        currentType = type
        val selectedBg = R.drawable.bg_tab_selected
        val unselectedBg = R.drawable.bg_tab_unselected
        val selectedColor = getColor(R.color.black)
        val unselectedColor = getColor(R.color.text_secondary)

        // Pairs each tab view with its category key so one loop can style all three.
        val tabs = listOf(tabUpload to "upload", tabReview to "review", tabSponsor to "sponsor")
        var selectedTab: View? = null
        // Collected so the selection animation can act on the tabs that lost focus.
        var unselectedTabs = mutableListOf<View>()
        tabs.forEach { (tab, t) ->
            if (t == type) {
                tab.setBackgroundResource(selectedBg)
                tab.setTextColor(selectedColor)
                tab.setTypeface(null, android.graphics.Typeface.BOLD)
                selectedTab = tab
            } else {
                tab.setBackgroundResource(unselectedBg)
                tab.setTextColor(unselectedColor)
                tab.setTypeface(null, android.graphics.Typeface.NORMAL)
                unselectedTabs.add(tab)
            }
        }
        // Skipped when type matched no tab, for example from an unexpected EXTRA_TYPE value.
        selectedTab?.let {
            com.eltetor.zhshop.widget.ExpressiveMotion.animateSelectorSelection(
                it,
                unselectedTabs
            )
        }

        btnSponsor.visibility = if (type == "sponsor") View.VISIBLE else View.GONE
        fetchLeaderboard(type)
    }

    /**
     * Shows the spinner and hides the empty message, then sends the request; every view change in
     * the callbacks goes through runOnUiThread because OkHttp calls them off the main thread.
     */
    private fun fetchLeaderboard(type: String) {
        progressBar.visibility = View.VISIBLE
        emptyState.visibility = View.GONE

        // The category becomes a path segment, and at most 100 rows are requested.
        val url = "${NetworkClient.BASE_URL}/leaderboard/$type?limit=100"
        val request = Request.Builder().url(url).build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            // On a network error the previously installed adapter, if any, stays in place under
            // the error text.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Leaderboard", "fetch failed", e)
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    emptyState.visibility = View.VISIBLE
                    emptyState.text = "加载失败"
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response; the body can be read only once, so it is read into a
                // string first.
                response.use {
                    val body = it.body?.string()
                    Log.d("Leaderboard", "response: $body")
                    // The spinner is hidden before parsing, whatever the outcome.
                    runOnUiThread { progressBar.visibility = View.GONE }

                    // A non-2xx status or a missing body goes to the else branch, which shows the
                    // HTTP code, e.g. "加载失败: 500".
                    if (it.isSuccessful && body != null) {
                        try {
                            val parsed = JsonParser.parseString(body)
                            // Two shapes are accepted: a bare array, or an object with a "data"
                            // array. Anything else, such as {"data":{}}, yields null, an empty
                            // list and the "暂无数据" message.
                            val array = when {
                                parsed.isJsonArray -> parsed.asJsonArray
                                parsed.isJsonObject -> {
                                    val obj = parsed.asJsonObject
                                    when {
                                        obj.get("data")?.isJsonArray == true -> obj.get("data").asJsonArray
                                        else -> null
                                    }
                                }
                                else -> null
                            }
                            val entries = mutableListOf<LeaderboardEntry>()
                            // asJsonObject throws on a non-object element, and the catch below
                            // then drops the whole list.
                            array?.forEach { e ->
                                val obj = e.asJsonObject
                                // Missing or JSON-null fields default to rank 0, empty id and
                                // name, and metric 0.0; avatar and note stay null. A value of the
                                // wrong type makes the getter throw and counts as a parse failure.
                                val rank = obj.get("rank")?.takeUnless { it.isJsonNull }?.asInt ?: 0
                                val userId = obj.get("user_id")?.takeUnless { it.isJsonNull }?.asString ?: ""
                                val username = obj.get("username")?.takeUnless { it.isJsonNull }?.asString ?: ""
                                val avatarUrl = obj.get("avatar_url")?.takeUnless { it.isJsonNull }?.asString
                                val metric = obj.get("metric")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
                                // A blank note such as "  " becomes null, so it is treated like no
                                // note at all.
                                val note = obj.get("note")?.takeUnless { it.isJsonNull }?.asString
                                    ?.takeIf { it.isNotBlank() }
                                entries.add(LeaderboardEntry(rank, userId, username, avatarUrl, metric, note))
                            }

                            runOnUiThread {
                                if (entries.isEmpty()) {
                                    emptyState.visibility = View.VISIBLE
                                    emptyState.text = "暂无数据"
                                } else {
                                    emptyState.visibility = View.GONE
                                }
                                // 长按设置用户注释（权限由服务端校验）
                                val adapter = LeaderboardAdapter(
                                    type,
                                    onItemClick = { entry ->
                                        UserProfileDialog.show(this@LeaderboardActivity, entry.userId, entry.username, entry.avatarUrl)
                                    },
                                    onItemLongClick = { entry ->
                                        showAnnotationDialog(entry)
                                    }
                                )
                                // A fresh adapter is built on each successful load and captures
                                // this request's type, not currentType.
                                recyclerView.adapter = adapter
                                adapter.submitList(entries)
                            }
                        } catch (e: Exception) {
                            // Any exception in the try, including the shape errors above, lands
                            // here; the spinner is already hidden.
                            Log.e("Leaderboard", "parse failed", e)
                            runOnUiThread {
                                emptyState.visibility = View.VISIBLE
                                emptyState.text = "解析失败"
                            }
                        }
                    } else {
                        runOnUiThread {
                            emptyState.visibility = View.VISIBLE
                            emptyState.text = "加载失败: ${it.code}"
                        }
                    }
                }
            }
        })
    }

    /**
     * The input is prefilled with the current note; an empty save is meant to clear it, as the
     * hint says.
     */
    private fun showAnnotationDialog(entry: LeaderboardEntry) {
        val input = EditText(this).apply {
            hint = "最多 1000 字，留空表示清除注释"
            setText(entry.note ?: "")
            // Padding is given in raw pixels, not dp.
            setPadding(40, 30, 40, 30)
        }
        AlertDialog.Builder(this)
            .setTitle("设置用户注释: ${entry.username}")
            .setMessage("超级管理员可为排行榜上的用户设置展示注释：")
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                val note = input.text.toString().trim()
                // The text is trimmed, so whitespace-only input is sent as an empty note.
                submitAnnotation(entry.userId, note)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * A missing access token stops the method with a toast before any request is built.
     */
    private fun submitAnnotation(userId: String, note: String) {
        val token = authManager.getAccessToken()
        if (token == null) {
            Toast.makeText(this, "请先登录（仅超级管理员可设置注释）", Toast.LENGTH_SHORT).show()
            return
        }
        // Gson's JsonObject builds the body, so quotes and newlines in the note are escaped in the
        // JSON.
        val json = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("note", note)
        }.toString()
        val body = json.toRequestBody("application/json".toMediaType())
        val url = "${NetworkClient.BASE_URL}/admin/leaderboard/annotation"
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@LeaderboardActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Code and body are copied out here because the runOnUiThread block runs after
                    // use has closed the response.
                    val code = it.code
                    val b = it.body?.string()
                    runOnUiThread {
                        when (code) {
                            // Both 200 and 201 count as success. The reload uses currentType,
                            // which can differ from the tab where the long press happened if the
                            // user switched tabs meanwhile.
                            200, 201 -> {
                                Toast.makeText(this@LeaderboardActivity, "注释更新成功", Toast.LENGTH_SHORT).show()
                                fetchLeaderboard(currentType)
                            }
                            // 403 gets its own message; any other status shows the code and the
                            // raw response body.
                            403 -> Toast.makeText(this@LeaderboardActivity, "仅超级管理员可设置注释 (403)", Toast.LENGTH_SHORT).show()
                            else -> Toast.makeText(this@LeaderboardActivity, "更新失败 ($code): $b", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The guard skips styling if onCreate has not yet assigned recyclerView.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        // Reapplied on every resume, so style changes made in other screens show when the user
        // returns.
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)
    }
}
