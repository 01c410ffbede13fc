/*
 * Shows a server-fetched list of rejected apps and opens a detail screen when one is tapped.
 * onCreate binds the views, builds the adapter and then starts the fetch. fetchList runs an OkHttp
 * call off the main thread and posts every view change back through runOnUiThread. The response's
 * "data" field is turned into a list that replaces the adapter's contents, and onRefresh repeats
 * the whole fetch.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.RejectedApp
import com.eltetor.zhshop.model.RejectedAppListResponse
import com.eltetor.zhshop.ui.RejectedAppAdapter
import com.eltetor.zhshop.widget.LoadingView
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class RejectedAppsActivity : BaseActivity() {
    /**
     * One Gson instance serves both for turning a tapped app into intent JSON and for parsing
     * responses.
     */
    private val gson = Gson()
    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: LoadingView
    private lateinit var adapter: RejectedAppAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rejected_apps)

        recyclerView = findViewById(R.id.rejectedRecyclerView)
        progressBar = findViewById(R.id.rejectedProgressBar)

        // Must run before fetchList, because the response callback calls adapter.submitList on
        // this lateinit adapter.
        setupRecyclerView()
        fetchList()
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)

        // Sends the whole app as JSON along with its id, so the detail screen gets the full
        // record.
        adapter = RejectedAppAdapter { app ->
            val intent = Intent(this, RejectedAppDetailActivity::class.java)
            intent.putExtra("EXTRA_APP_ID", app.id)
            intent.putExtra("EXTRA_APP_JSON", gson.toJson(app))
            startActivity(intent)
        }
        recyclerView.adapter = adapter
    }

    private fun fetchList() {
        // Posted to the UI thread so the spinner can be shown whichever thread calls fetchList.
        runOnUiThread { progressBar.setVisibility(View.VISIBLE) }
        val request = Request.Builder()
            .url("${NetworkClient.BASE_URL}/rejected-apps?page_size=100")
            .build()

        // Callbacks arrive on an OkHttp worker thread, which is why every view change below goes
        // through runOnUiThread.
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.setVisibility(View.GONE)
                    Toast.makeText(this@RejectedAppsActivity, "网络连接失败", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body can be consumed only once, so it is read into a string here; a null
                    // body falls to the load-failed branch.
                    val body = response.body?.string()
                    // Hidden before parsing, so the spinner clears on success, parse error and
                    // HTTP error alike.
                    runOnUiThread { progressBar.setVisibility(View.GONE) }
                    if (response.isSuccessful && body != null) {
                        try {
                            val type = object : TypeToken<Response>() {}.type
                            val jsonObject = gson.fromJson(body, JsonElement::class.java).asJsonObject
                            val dataElement = jsonObject.get("data")

                            // "data" may hold an object with a "list", a bare array, or neither
                            val list = if (dataElement != null && !dataElement.isJsonNull) {
                                if (dataElement.isJsonObject && dataElement.asJsonObject.has("list")) {
                                    val listType = object : TypeToken<List<RejectedApp>>() {}.type
                                    gson.fromJson<List<RejectedApp>>(dataElement.asJsonObject.get("list"), listType) ?: emptyList<RejectedApp>()
                                } else if (dataElement.isJsonArray) {
                                    val listType = object : TypeToken<List<RejectedApp>>() {}.type
                                    gson.fromJson<List<RejectedApp>>(dataElement, listType) ?: emptyList()
                                } else {
                                    // When data is neither an object with "list" nor an array, the
                                    // whole body is parsed again as RejectedAppListResponse; any
                                    // failure gives an empty list, not an error toast.
                                    runCatching { gson.fromJson(body, RejectedAppListResponse::class.java)?.list }.getOrNull() ?: emptyList()
                                }
                            } else {
                                // A missing or JSON-null "data" shows an empty list.
                                emptyList()
                            }
                            runOnUiThread { adapter.submitList(list) }
                        } catch (e: Exception) {
                            runOnUiThread { Toast.makeText(this@RejectedAppsActivity, "解析失败", Toast.LENGTH_SHORT).show() }
                        }
                    } else {
                        // A non-2xx status or a missing body shows the status code, for example
                        // 404.
                        runOnUiThread { Toast.makeText(this@RejectedAppsActivity, "加载失败: ${response.code}", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        })
    }

    override fun onRefresh() {
        // Each refresh replaces the whole list through submitList.
        fetchList()
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the list style on every return to the foreground; the isInitialized check
        // avoids an exception if recyclerView was never assigned.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
    }
}
