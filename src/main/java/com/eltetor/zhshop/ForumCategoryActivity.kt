/*
 * Lists the forum boards from /forum/boards and handles a tap in one of two ways, chosen by the
 * EXTRA_PICK_MODE extra. In pick mode it returns the board's id and name as an OK result and
 * finishes. Otherwise it opens ForumActivity for that board. onCreate applies the background,
 * reads the mode, finds the views, builds the adapter and then starts the fetch; the fetch
 * callback runs off the main thread and makes every view change through runOnUiThread. A second
 * adapter callback opens ForumCenterActivity.
 */
package com.eltetor.zhshop

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.wear.widget.WearableRecyclerView
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.ForumCategory
import com.eltetor.zhshop.ui.ForumCategoryAdapter
import com.eltetor.zhshop.widget.BackgroundStyleManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class ForumCategoryActivity : BaseActivity() {

    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: com.eltetor.zhshop.widget.LoadingView
    private lateinit var adapter: ForumCategoryAdapter
    /**
     * Read in onCreate before the adapter is built, and checked on each click, so the mode holds
     * for the whole life of the screen.
     */
    private var isPickMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum_category)
        // 按当前模式加载背景
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)

        isPickMode = intent.getBooleanExtra("EXTRA_PICK_MODE", false)
        recyclerView = findViewById(R.id.forumCategoryRecyclerView)
        progressBar = findViewById(R.id.forumCategoryProgressBar)
        setupRecyclerView()
        fetchCategories()
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        adapter = ForumCategoryAdapter(
            onCategoryClick = { category ->
                if (isPickMode) {
                    val result = Intent()
                    result.putExtra("EXTRA_BOARD_ID", category.id)
                    result.putExtra("EXTRA_BOARD_NAME", category.name)
                    setResult(Activity.RESULT_OK, result)
                    finish()
                } else {
                    // In browse mode ForumActivity is stacked on top, and going back returns to
                    // this list.
                    val intent = Intent(this, ForumActivity::class.java)
                    intent.putExtra("EXTRA_BOARD_ID", category.id)
                    intent.putExtra("EXTRA_BOARD_NAME", category.name)
                    startActivity(intent)
                }
            },
            onForumCenterClick = {
                startActivity(Intent(this, ForumCenterActivity::class.java))
            }
        )
        recyclerView.adapter = adapter
    }

    private fun fetchCategories() {
        progressBar.visibility = View.VISIBLE
        // Loads all boards in one request, with no paging or filter.
        val request = Request.Builder()
            .url("${NetworkClient.BASE_URL}/forum/boards")
            .build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@ForumCategoryActivity, "获取板块失败", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string()
                    Log.d("ForumCategory", "response code=${it.code} body=$body")

                    // A non-2xx status or a missing body shows the status code; the return inside
                    // use still closes the response.
                    if (!it.isSuccessful || body == null) {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this@ForumCategoryActivity, "服务器错误: ${it.code}", Toast.LENGTH_SHORT).show()
                        }
                        return
                    }

                    try {
                        val gson = com.google.gson.Gson()
                        val jsonObj = com.google.gson.JsonParser.parseString(body).asJsonObject
                        val dataEl = jsonObj.get("data")
                        // Here data must itself be an array, {"data":[...]}, unlike the posts
                        // reply, where it wraps a list field. Any other shape gives an empty list
                        // with no toast.
                        val categories: List<ForumCategory> = if (dataEl != null && dataEl.isJsonArray) {
                            gson.fromJson(dataEl, ForumCategoryListToken().type) ?: emptyList()
                        } else {
                            emptyList()
                        }
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            // Replaces the shown boards with this reply.
                            adapter.submitList(categories)
                        }
                    } catch (e: Exception) {
                        // Parse errors, including a top-level value that is not an object, are
                        // logged and shown in a long toast with the message.
                        Log.e("ForumCategory", "parse failed", e)
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this@ForumCategoryActivity, "解析板块失败: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }
    override fun onResume() {
        super.onResume()
        // Skips list styling if the views were never looked up, then reapplies the list style and
        // the background each time the screen resumes.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        // 按当前模式加载背景
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)
    }
}
