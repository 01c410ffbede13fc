/*
 * Lets an administrator review version-update requests, one review status at a time, and approve
 * or reject each request. onCreate binds the views, builds the adapter (whose row buttons open the
 * two dialogs) and wires the tabs, and only then runs the first fetch. A tab click changes
 * currentStatus, which fetchList, the tab colours and the empty-state text all read. Both dialogs
 * send a review request and, on success, refetch the current tab so that the reviewed item leaves
 * the list.
 */
package com.eltetor.zhshop

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.wear.widget.WearableRecyclerView
import com.google.android.material.button.MaterialButton
import com.eltetor.zhshop.api.DeveloperAppApi
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.model.AdminVersionUpdateItem
import com.eltetor.zhshop.ui.AdminVersionReviewAdapter
import com.eltetor.zhshop.widget.LoadingView
import com.eltetor.zhshop.widget.SpringItemAnimator

/**
 * 版本更新管理员审核页面
 */
class AdminVersionReviewActivity : BaseActivity() {

    private lateinit var tabPending: MaterialButton
    private lateinit var tabApproved: MaterialButton
    private lateinit var tabRejected: MaterialButton
    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: LoadingView
    private lateinit var emptyLayout: LinearLayout
    private lateinit var emptyText: TextView

    private lateinit var adapter: AdminVersionReviewAdapter

    /**
     * The status filter sent with every list request. It is one of "pending", "approved" or
     * "rejected", and it starts on pending.
     */
    private var currentStatus = "pending"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_version_review)

        tabPending = findViewById(R.id.tabPending)
        tabApproved = findViewById(R.id.tabApproved)
        tabRejected = findViewById(R.id.tabRejected)
        recyclerView = findViewById(R.id.reviewRecyclerView)
        progressBar = findViewById(R.id.reviewProgress)
        emptyLayout = findViewById(R.id.reviewEmptyLayout)
        emptyText = findViewById(R.id.reviewEmptyText)

        // The adapter has to exist before fetchList runs, because the fetch callback submits its
        // rows to it.
        setupRecyclerView()
        setupTabs()
        fetchList()
    }

    override fun onResume() {
        super.onResume()
        // The guard skips restyling if the list view field has not been assigned yet, because
        // reading an unassigned lateinit property throws.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        // Any exception from creating or attaching the spring animator is swallowed, so the list
        // still works with its default animator.
        runCatching { recyclerView.itemAnimator = SpringItemAnimator() }

        adapter = AdminVersionReviewAdapter(
            onApproveClick = { item -> showApproveDialog(item) },
            onRejectClick = { item -> showRejectDialog(item) }
        )
        recyclerView.adapter = adapter
    }

    private fun setupTabs() {
        tabPending.setOnClickListener { switchTab("pending") }
        tabApproved.setOnClickListener { switchTab("approved") }
        tabRejected.setOnClickListener { switchTab("rejected") }
        updateTabStyles()
    }

    private fun switchTab(status: String) {
        // Clicking the tab that is already active does nothing, so it sends no duplicate request.
        if (currentStatus == status) return
        currentStatus = status
        updateTabStyles()
        fetchList()
    }

    private fun updateTabStyles() {
        val activeColor = ContextCompat.getColor(this, R.color.primary)
        val inactiveColor = ContextCompat.getColor(this, R.color.text_secondary)

        tabPending.setTextColor(if (currentStatus == "pending") activeColor else inactiveColor)
        tabApproved.setTextColor(if (currentStatus == "approved") activeColor else inactiveColor)
        tabRejected.setTextColor(if (currentStatus == "rejected") activeColor else inactiveColor)
    }

    /**
     * Shows the loading view and hides the empty state before the request. Every outcome then
     * hides the loading view again.
     */
    private fun fetchList() {
        progressBar.setVisibility(android.view.View.VISIBLE)
        emptyLayout.setVisibility(android.view.View.GONE)

        // The result is handled inside runOnUiThread, so the view and adapter updates happen on
        // the main thread.
        DeveloperAppApi.getAdminVersionUpdates(this, currentStatus) { result ->
            runOnUiThread {
                progressBar.setVisibility(android.view.View.GONE)
                result.onSuccess { list ->
                    if (list.isEmpty()) {
                        emptyLayout.setVisibility(android.view.View.VISIBLE)
                        // The message depends on the status. Any value other than approved or
                        // rejected gets the pending wording.
                        emptyText.text = when (currentStatus) {
                            "approved" -> "暂无已通过的版本更新"
                            "rejected" -> "暂无已拒绝的版本更新"
                            else -> "暂无待审核的版本更新"
                        }
                        // Submitting an empty list clears any rows left over from the previously
                        // shown tab.
                        adapter.submitList(emptyList())
                    } else {
                        emptyLayout.setVisibility(android.view.View.GONE)
                        adapter.submitList(list)
                    }
                }
                // On failure, a toast shows the error and the empty layout becomes visible. Its
                // text and the adapter's rows stay as they were.
                result.onFailure { e ->
                    Toast.makeText(this, "获取审核列表失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    emptyLayout.setVisibility(android.view.View.VISIBLE)
                }
            }
        }
    }

    private fun showApproveDialog(item: AdminVersionUpdateItem) {
        // Each label has a fallback. The version label prefers versionNumber over version, so a
        // null versionNumber with version "1.2" shows "1.2", and if both are null the generic
        // label is used.
        val appName = item.app?.name ?: "应用"
        val ver = item.versionNumber ?: item.version ?: "新版本"
        AlertDialog.Builder(this)
            .setTitle("✅ 确认通过版本审核")
            .setMessage("确定要批准「$appName」新版本 $ver 的更新申请吗？\n批准后该版本将正式替换旧版供用户下载。")
            .setPositiveButton("批准上架") { _, _ ->
                progressBar.setVisibility(android.view.View.VISIBLE)
                // Sends "approve" with no remark. On success, the response message (or a default)
                // is shown and the current tab is reloaded.
                DeveloperAppApi.reviewVersionUpdate(this, item.id, "approve") { result ->
                    runOnUiThread {
                        progressBar.setVisibility(android.view.View.GONE)
                        result.onSuccess { resp ->
                            Toast.makeText(this, resp.message ?: "版本已批准上架", Toast.LENGTH_SHORT).show()
                            fetchList()
                        }
                        result.onFailure { e ->
                            Toast.makeText(this, "审核操作失败: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showRejectDialog(item: AdminVersionUpdateItem) {
        val editText = EditText(this).apply {
            hint = "请输入拒绝理由（如：签名不一致、存在严重崩溃等）"
            // The padding values are in pixels, because setPadding takes raw pixel sizes.
            setPadding(32, 24, 32, 24)
            textSize = 13f
        }
        AlertDialog.Builder(this)
            .setTitle("❌ 拒绝版本更新")
            .setView(editText)
            .setPositiveButton("确认拒绝") { _, _ ->
                val remark = editText.text.toString().trim()
                progressBar.setVisibility(android.view.View.VISIBLE)
                // Sends "reject" with the remark. As with approval, a success reloads the current
                // tab and a failure leaves the list unchanged.
                DeveloperAppApi.reviewVersionUpdate(this, item.id, "reject", remark) { result ->
                    runOnUiThread {
                        progressBar.setVisibility(android.view.View.GONE)
                        result.onSuccess { resp ->
                            Toast.makeText(this, resp.message ?: "已拒绝该版本更新", Toast.LENGTH_SHORT).show()
                            fetchList()
                        }
                        result.onFailure { e ->
                            Toast.makeText(this, "操作失败: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
