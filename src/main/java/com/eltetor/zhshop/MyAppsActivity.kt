/*
 * Lists the signed-in developer's own apps on a wearable list and lets them open, edit, update the
 * version of, upload, unpublish or republish each app. onCreate binds the views, builds the
 * adapter with its per-item callbacks, wires both upload buttons, then loads the list through
 * DeveloperAppApi.getMyApps using the user id and username cached by AuthManager. The edit,
 * version-update and upload screens are started through one result launcher that reloads the list
 * only when they return RESULT_OK. The unpublish and republish dialogs reload it after the server
 * reports success, and every API callback switches to the UI thread before touching views.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.wear.widget.WearableRecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.DeveloperAppApi
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.ui.MyAppsAdapter
import com.eltetor.zhshop.widget.LoadingView
import com.eltetor.zhshop.widget.SpringItemAnimator

class MyAppsActivity : BaseActivity() {

    private lateinit var authManager: AuthManager
    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: LoadingView
    private lateinit var emptyLayout: LinearLayout

    private lateinit var btnUploadNewApp: MaterialButton
    private lateinit var btnEmptyUpload: MaterialButton

    private lateinit var adapter: MyAppsAdapter

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; a cancelled or other result code leaves the current list
     * untouched.
     */
    private val refreshLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                fetchMyApps()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_apps)

        authManager = AuthManager(this)
        recyclerView = findViewById(R.id.myAppsRecyclerView)
        progressBar = findViewById(R.id.myAppsProgress)
        emptyLayout = findViewById(R.id.myAppsEmptyLayout)
        btnUploadNewApp = findViewById(R.id.btnUploadNewApp)
        btnEmptyUpload = findViewById(R.id.btnEmptyUpload)

        setupRecyclerView()
        setupListeners()
        fetchMyApps()
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized check avoids an UninitializedPropertyAccessException if recyclerView
        // was never assigned; reapplying here picks up list-style changes made while another
        // screen was in front.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        // Any exception from creating or setting the SpringItemAnimator is swallowed, so the list
        // keeps whatever animator it already had.
        runCatching { recyclerView.itemAnimator = SpringItemAnimator() }

        adapter = MyAppsAdapter(
            onEditClick = { app ->
                val intent = Intent(this, EditAppInfoActivity::class.java).apply {
                    putExtra("EXTRA_APP_ID", app.id)
                    // The app is passed both by id and as a Gson-serialized JSON copy, so the
                    // target screen receives the whole item as it was listed.
                    putExtra("EXTRA_APP_JSON", Gson().toJson(app))
                }
                refreshLauncher.launch(intent)
            },
            onUpdateVersionClick = { app ->
                val intent = Intent(this, UpdateAppVersionActivity::class.java).apply {
                    putExtra("EXTRA_APP_ID", app.id)
                    putExtra("EXTRA_APP_NAME", app.name)
                    putExtra("EXTRA_APP_JSON", Gson().toJson(app))
                }
                refreshLauncher.launch(intent)
            },
            onTogglePublishClick = { app ->
                val currentStatus = app.status?.lowercase() ?: "approved"
                if (currentStatus == "unpublished") {
                    showRepublishDialog(app)
                } else {
                    showUnpublishDialog(app)
                }
            },
            onItemClick = { app ->
                val intent = Intent(this, AppDetailActivity::class.java).apply {
                    putExtra("EXTRA_APP_ID", app.id)
                    putExtra("EXTRA_APP_JSON", Gson().toJson(app))
                }
                startActivityWithFadeThrough(intent)
            }
        )
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        val uploadClick: (android.view.View) -> Unit = {
            val intent = Intent(this, UploadAppActivity::class.java)
            refreshLauncher.launch(intent)
        }
        btnUploadNewApp.setOnClickListener { uploadClick(it) }
        btnEmptyUpload.setOnClickListener { uploadClick(it) }
    }

    private fun fetchMyApps() {
        // The spinner stays visible until the callback runs; the empty layout is hidden meanwhile
        // so it does not flash during a reload.
        progressBar.visibility = View.VISIBLE
        emptyLayout.visibility = View.GONE

        // The cached id and username are read again on every fetch rather than stored, so each
        // reload uses the current saved values.
        val cachedUserId = authManager.getUserId()
        val cachedUsername = authManager.getCachedUsername()

        DeveloperAppApi.getMyApps(this, "android", cachedUserId, cachedUsername) { result ->
            runOnUiThread {
                progressBar.visibility = View.GONE
                result.onSuccess { apps ->
                    if (apps.isEmpty()) {
                        // An empty result clears the adapter and shows the empty layout, whose own
                        // upload button opens the same upload flow.
                        emptyLayout.visibility = View.VISIBLE
                        adapter.submitList(emptyList())
                    } else {
                        emptyLayout.visibility = View.GONE
                        adapter.submitList(apps)
                    }
                }
                // On failure the adapter is not cleared, so any list submitted earlier stays in
                // place while the empty layout is also shown.
                result.onFailure { e ->
                    Toast.makeText(this, "加载我的应用失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    emptyLayout.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun showUnpublishDialog(app: AppItem) {
        AlertDialog.Builder(this)
            .setTitle("⏸️ 下架应用确认")
            .setMessage("确定要下架「${app.name}」吗？\n下架后应用状态变为 unpublished，其他用户将无法下载。")
            .setPositiveButton("确认下架") { _, _ ->
                progressBar.visibility = View.VISIBLE
                // The spinner is hidden in the callback whatever the outcome; on success
                // fetchMyApps shows it again for the reload.
                DeveloperAppApi.unpublishApp(this, "android", app.id) { result ->
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        result.onSuccess { msg ->
                            Toast.makeText(this, msg.message ?: "应用已成功下架", Toast.LENGTH_SHORT).show()
                            fetchMyApps()
                        }
                        result.onFailure { e ->
                            Toast.makeText(this, "下架失败: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showRepublishDialog(app: AppItem) {
        AlertDialog.Builder(this)
            .setTitle("▶️ 重新上架申请")
            .setMessage("确定要重新上架「${app.name}」吗？\n重新上架会将状态置为 pending 并重新进入审核队列。")
            .setPositiveButton("提交重新上架") { _, _ ->
                progressBar.visibility = View.VISIBLE
                // Per the dialog text, republishing sets the status to pending, so after the
                // reload the toggle for this app offers unpublish again.
                DeveloperAppApi.republishApp(this, "android", app.id) { result ->
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        result.onSuccess { msg ->
                            Toast.makeText(this, msg.message ?: "已提交重新上架申请，等待审核", Toast.LENGTH_SHORT).show()
                            fetchMyApps()
                        }
                        result.onFailure { e ->
                            Toast.makeText(this, "重新上架失败: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
