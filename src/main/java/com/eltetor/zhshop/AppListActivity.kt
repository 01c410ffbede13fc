/*
 * Shows a list of apps on a wearable screen, filtered by a category when the launching intent
 * carries one. onCreate reads the category extras, sets up the recycler and adapter, and then
 * starts an asynchronous OkHttp fetch. The fetch callbacks run off the main thread and make every
 * view change through runOnUiThread. Tapping an item opens the detail screen. onRefresh runs the
 * same fetch again, and onResume reapplies the list and background styles.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.model.AppListResponse
import com.eltetor.zhshop.ui.AppAdapter
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.LoadingView
import com.eltetor.zhshop.widget.SpringItemAnimator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder

class AppListActivity : BaseActivity() {

    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: LoadingView
    private lateinit var titleView: TextView
    private lateinit var adapter: AppAdapter
    /**
     * A null or blank value means the request is sent without a category filter.
     */
    private var categoryId: String? = null
    private var categoryName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)

        categoryId = intent.getStringExtra("EXTRA_CATEGORY_ID")
        categoryName = intent.getStringExtra("EXTRA_CATEGORY_NAME")

        recyclerView = findViewById(R.id.appListRecyclerView)
        progressBar = findViewById(R.id.appListProgressBar)
        titleView = findViewById(R.id.appListTitle)

        // Falls back to a fixed title when the intent has no category name.
        titleView.text = categoryName ?: "应用列表"

        setupRecyclerView()
        fetchApps()
    }

    private fun setupRecyclerView() {
        // The list style is applied outside the try, so it still takes effect if the animator or
        // the layout animation throws.
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        try {
            recyclerView.itemAnimator = SpringItemAnimator()
            recyclerView.layoutAnimation =
                AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_staggered)
        } catch (e: Throwable) {
            // 动画设置失败时忽略
        }
        // The first click argument is ignored. The item is passed both as its id and as a full
        // Gson JSON copy.
        adapter = AppAdapter({ _, app ->
            val intent = Intent(this, AppDetailActivity::class.java)
            intent.putExtra("EXTRA_APP_ID", app.id)
            intent.putExtra("EXTRA_APP_JSON", Gson().toJson(app))
            startActivityWithFadeThrough(intent)
        }, showHeader = false)
        recyclerView.adapter = adapter
    }

    private fun fetchApps() {
        progressBar.visibility = View.VISIBLE
        // The request always asks for page 1 with 20 items. The category id is URL-encoded, so "a
        // b" is sent as "a+b".
        val url = if (!categoryId.isNullOrBlank()) {
            "${NetworkClient.BASE_URL}/android/apps?page=1&page_size=20&category_id=${URLEncoder.encode(categoryId!!, "UTF-8")}"
        } else {
            "${NetworkClient.BASE_URL}/android/apps?page=1&page_size=20"
        }
        val request = Request.Builder()
            .url(url)
            .build()

        // enqueue returns at once, and neither callback runs on the main thread.
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@AppListActivity, "获取应用失败", Toast.LENGTH_SHORT).show()
                    BackgroundStyleManager.apply(this@AppListActivity, BackgroundStyleManager.BgMode.ERROR)
                    // The error background is set back to default 2000 ms later, posted through
                    // the recycler view.
                    recyclerView.postDelayed({
                        BackgroundStyleManager.apply(this@AppListActivity, BackgroundStyleManager.BgMode.DEFAULT)
                    }, 2000)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return below.
                response.use {
                    val body = response.body?.string()
                    // A non-success code or a missing body shows the status code and leaves the
                    // current list unchanged.
                    if (!response.isSuccessful || body == null) {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this@AppListActivity, "服务器错误: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                        return
                    }

                    try {
                        val gson = Gson()
                        // The TypeToken keeps the nested generic type at runtime, so Gson can
                        // build AppListResponse inside ApiResponse.
                        val type = object : TypeToken<ApiResponse<AppListResponse>>() {}.type
                        val apiResponse = gson.fromJson<ApiResponse<AppListResponse>?>(body, type)
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            // This block runs later on the main thread, so its errors are caught
                            // here and not by the outer catch.
                            try {
                                // A null response, null data or null list all submit an empty
                                // list, which clears the items already shown.
                                val apps = apiResponse?.data?.list ?: emptyList()
                                adapter.submitList(apps)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    this@AppListActivity,
                                    "加载应用失败",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        // Only parse errors thrown on the network thread reach this handler.
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this@AppListActivity, "解析应用失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    override fun onRefresh() {
        fetchApps()
    }

    override fun onResume() {
        super.onResume()
        // Without this check, reading the lateinit view before onCreate assigned it would throw.
        if (this::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        // Resets the background on every resume, including one that falls inside the 2-second
        // error window.
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.DEFAULT)
    }
}
