/*
 * Shows the store's category list, loaded from the server's android categories endpoint. Tapping a
 * category opens an app list for it, or, when the screen was started in pick mode, returns that
 * category to the caller as a result. onCreate reads the mode flag and binds the views. It then
 * calls setupRecyclerView, which creates the adapter, and fetchCategories fills that adapter from
 * an OkHttp background callback by switching back to the UI thread. onRefresh reruns the same
 * fetch, and onResume reapplies the list style each time the screen returns.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.Category
import com.eltetor.zhshop.ui.CategoryAdapter
import com.eltetor.zhshop.widget.LoadingView
import androidx.wear.widget.WearableRecyclerView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class CategoryActivity : BaseActivity() {

    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: LoadingView
    private lateinit var adapter: CategoryAdapter
    /**
     * Read once in onCreate from EXTRA_PICK_MODE and defaults to false. The click handler checks
     * it at tap time to decide between returning a result and opening a new screen.
     */
    private var isPickMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        isPickMode = intent.getBooleanExtra("EXTRA_PICK_MODE", false)
        recyclerView = findViewById(R.id.categoryRecyclerView)
        progressBar = findViewById(R.id.categoryProgressBar)

        setupRecyclerView()
        fetchCategories()
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        // Both branches send the same id and name extras, so a picking caller and AppListActivity
        // read identical keys.
        adapter = CategoryAdapter { category ->
            if (isPickMode) {
                val resultIntent = Intent()
                resultIntent.putExtra("EXTRA_CATEGORY_ID", category.id)
                resultIntent.putExtra("EXTRA_CATEGORY_NAME", category.name)
                // In pick mode the activity finishes itself right after setting RESULT_OK, so the
                // caller receives the chosen category through its result callback.
                setResult(RESULT_OK, resultIntent)
                finish()
            } else {
                val intent = Intent(this, AppListActivity::class.java)
                intent.putExtra("EXTRA_CATEGORY_ID", category.id)
                intent.putExtra("EXTRA_CATEGORY_NAME", category.name)
                startActivity(intent)
            }
        }
        recyclerView.adapter = adapter
    }

    /**
     * Shows the loader, then sends the request asynchronously. Every outcome (network failure,
     * non-2xx code or missing body, parse error, success) hides the loader on the UI thread, so it
     * does not stay spinning.
     */
    private fun fetchCategories() {
        progressBar.visibility = View.VISIBLE
        val url = "${NetworkClient.BASE_URL}/android/categories"
        val request = Request.Builder().url(url).build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@CategoryActivity, "获取分类失败", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every branch, including the error branches.
                response.use {
                    val responseData = response.body?.string()
                    if (response.isSuccessful && responseData != null) {
                        try {
                            // The TypeToken keeps the generic List<Category> type, so Gson builds
                            // Category objects instead of plain maps.
                            val type = object : TypeToken<ApiResponse<List<Category>>>() {}.type
                            val apiResponse = Gson().fromJson<ApiResponse<List<Category>>>(responseData, type)
                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                try {
                                    // A response without data submits an empty list, which clears
                                    // any categories shown before.
                                    adapter.submitList(apiResponse?.data ?: emptyList())
                                } catch (e: Exception) {
                                    Toast.makeText(this@CategoryActivity, "加载分类失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                Toast.makeText(this@CategoryActivity, "解析分类失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            // A successful code with a null body also lands here and shows that
                            // code.
                            Toast.makeText(this@CategoryActivity, "服务器错误: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Reloads through the same path as the first load, so the loader shows again and a successful
     * response replaces the adapter's list.
     */
    override fun onRefresh() {
        fetchCategories()
    }

    override fun onResume() {
        super.onResume()
        // The guard avoids an UninitializedPropertyAccessException if the view has not been bound
        // yet.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
    }
}
