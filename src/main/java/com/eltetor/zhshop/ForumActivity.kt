/*
 * Shows the forum posts of one board as a list on a watch screen. onCreate needs a board id from
 * the intent. Without one it opens the board picker and finishes; with one it finds the views,
 * builds the adapter and calls fetchPosts. fetchPosts loads the first 20 posts with OkHttp off the
 * main thread, reads them from data.list and hands them to the adapter on the UI thread. Tapping a
 * post opens its detail screen, and the floating button opens the create screen with request code
 * 1001. A successful create, onRefresh and onResume each reload the posts or restyle the screen.
 */
package com.eltetor.zhshop

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.wear.widget.WearableRecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.ForumPost
import com.eltetor.zhshop.ui.ForumAdapter
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.LoadingView
import com.eltetor.zhshop.widget.SpringItemAnimator
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class ForumActivity : BaseActivity() {

    /**
     * These views and the adapter are assigned only after the board id check in onCreate, so
     * onResume checks isInitialized before it touches recyclerView.
     */
    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: LoadingView
    private lateinit var fabAddPost: FloatingActionButton
    private lateinit var adapter: ForumAdapter
    private var boardId: String? = null
    /**
     * May be null, in which case the title falls back to the default text.
     */
    private var boardName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum)
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)

        boardId = intent.getStringExtra("EXTRA_BOARD_ID")
        boardName = intent.getStringExtra("EXTRA_BOARD_NAME")
        if (boardId == null) {
            // No board given → go to board selection first
            val intent = Intent(this, ForumCategoryActivity::class.java)
            // CLEAR_TOP brings an existing ForumCategoryActivity in this task to the top instead
            // of stacking a new one; finish() and return keep the rest of onCreate from using
            // views that were never looked up.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
            return
        }

        recyclerView = findViewById(R.id.forumRecyclerView)
        progressBar = findViewById(R.id.forumProgressBar)
        fabAddPost = findViewById(R.id.fabAddPost)

        // Must come before fetchPosts, because the fetch callbacks call adapter.submitList on the
        // lateinit adapter.
        setupRecyclerView()
        fetchPosts()
        title = boardName ?: "论坛"

        fabAddPost.setOnClickListener {
            val intent = Intent(this, CreateItemActivity::class.java)
            intent.putExtra("EXTRA_IS_REPLY", false) // Start creating a new post
            intent.putExtra("EXTRA_BOARD_ID", boardId)
            intent.putExtra("EXTRA_BOARD_NAME", boardName)
            // The board id and name go along with the request; request code 1001 is the one
            // onActivityResult checks.
            startActivityForResult(intent, 1001)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed create leaves the current list as it is.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // A new post was successfully created, refresh the forum feed
            fetchPosts()
        }
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        // runCatching swallows any failure in setting the animator or loading the layout
        // animation, so the adapter is still attached below.
        runCatching {
            recyclerView.itemAnimator = SpringItemAnimator()
            val animation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_staggered)
            recyclerView.layoutAnimation = animation
        }

        // The tapped post is handed over twice: the whole object through
        // PostDetailActivity.pendingPost, and its id as an extra.
        adapter = ForumAdapter { post ->
            PostDetailActivity.pendingPost = post
            val intent = Intent(this, PostDetailActivity::class.java)
            intent.putExtra("EXTRA_POST_ID", post.id)
            startActivityWithFadeThrough(intent)
        }
        recyclerView.adapter = adapter
    }

    private fun fetchPosts() {
        progressBar.visibility = View.VISIBLE
        // Always asks for page 1 with 20 items; with board id 7, for example, the query ends in
        // page_size=20&board_id=7.
        val forumUrl = if (boardId != null) {
            "${NetworkClient.BASE_URL}/forum/posts?page=1&page_size=20&board_id=${boardId}"
        } else {
            "${NetworkClient.BASE_URL}/forum/posts?page=1&page_size=20"
        }

        val request = Request.Builder().url(forumUrl).build()

        // enqueue runs the call on an OkHttp thread, so every view change in the callbacks goes
        // through runOnUiThread, and each path hides the progress bar.
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@ForumActivity, "获取帖子失败", Toast.LENGTH_SHORT).show()
                    // 网络错误：短暂显示错误背景，2 秒后恢复
                    BackgroundStyleManager.apply(this@ForumActivity, BackgroundStyleManager.BgMode.ERROR)
                    recyclerView.postDelayed({
                        BackgroundStyleManager.apply(this@ForumActivity, BackgroundStyleManager.BgMode.FORUM)
                    }, 2000)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response when the block ends; string() reads the whole body once.
                response.use {
                    val bodyString = response.body?.string()
                    Log.d("ForumActivity", "Posts response: $bodyString")

                    // Needs both a 2xx status and a body; anything else shows the status code, so
                    // a 500 reply shows a toast with 500.
                    if (response.isSuccessful && bodyString != null) {
                        try {
                            val gson = Gson()
                            val jsonObj = JsonParser.parseString(bodyString).asJsonObject
                            val dataEl = jsonObj.get("data")

                            // Expects {"data":{"list":[...]}}. A missing or non-object data, or a
                            // missing or non-array list, gives an empty list and the "no posts"
                            // toast, not an error.
                            val posts: List<ForumPost> = if (dataEl != null && dataEl.isJsonObject) {
                                val listEl = dataEl.asJsonObject.get("list")
                                if (listEl != null && listEl.isJsonArray) {
                                    // The elvis fallback keeps posts non-null if Gson returns
                                    // null.
                                    gson.fromJson(listEl, ForumPostListToken().type) ?: emptyList()
                                } else emptyList()
                            } else emptyList()

                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                // Replaces whatever the list showed before with this page.
                                adapter.submitList(posts)
                                if (posts.isEmpty()) {
                                    Toast.makeText(this@ForumActivity, "暂无帖子", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception here lands in this branch, including asJsonObject on a
                            // top-level value that is not an object; the toast shows the exception
                            // message.
                            Log.e("ForumActivity", "parse posts failed", e)
                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                Toast.makeText(this@ForumActivity, "解析帖子失败: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this@ForumActivity, "服务器错误: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    override fun onRefresh() {
        // Reloads from page 1 with the same board filter.
        fetchPosts()
    }

    override fun onResume() {
        super.onResume()
        // 确保列表配置和背景一致
        if (::recyclerView.isInitialized) {
            // Restyles the list every time the screen comes back to the front.
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)
    }
}
