/*
 * Shows admin review entries for app version updates in a RecyclerView, with approve and reject
 * buttons that pass the tapped item to the caller's callbacks. The caller replaces the whole list
 * through submitList, and onBindViewHolder passes each entry to the holder's bind. bind fills in
 * the icon, name, status badge, version change, changelog, size and submit time. It shows the
 * action buttons only for entries whose status is neither approved nor rejected.
 */
package com.eltetor.zhshop.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltetor.zhshop.R
import com.eltetor.zhshop.model.AdminVersionUpdateItem

class AdminVersionReviewAdapter(
    private val onApproveClick: (AdminVersionUpdateItem) -> Unit,
    private val onRejectClick: (AdminVersionUpdateItem) -> Unit
) : RecyclerView.Adapter<AdminVersionReviewAdapter.ReviewViewHolder>() {

    /**
     * Owned by the adapter: submitList copies the caller's elements into it, so later adds or
     * removes on the caller's list do not reach the adapter.
     */
    private val items = mutableListOf<AdminVersionUpdateItem>()

    fun submitList(newList: List<AdminVersionUpdateItem>) {
        items.clear()
        items.addAll(newList)
        // The list is swapped wholesale with no diffing, so every visible row is told to rebind.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_version_update, parent, false)
        return ReviewViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ReviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.reviewAppIcon)
        private val name: TextView = view.findViewById(R.id.reviewAppName)
        private val statusBadge: TextView = view.findViewById(R.id.reviewStatusBadge)
        private val versionChange: TextView = view.findViewById(R.id.reviewVersionChange)
        private val changelog: TextView = view.findViewById(R.id.reviewChangelog)
        private val metaInfo: TextView = view.findViewById(R.id.reviewMetaInfo)
        private val rejectReason: TextView = view.findViewById(R.id.reviewRejectReason)
        private val actionsLayout: LinearLayout = view.findViewById(R.id.reviewActionsLayout)
        private val btnApprove: Button = view.findViewById(R.id.btnApproveVersion)
        private val btnReject: Button = view.findViewById(R.id.btnRejectVersion)

        fun bind(item: AdminVersionUpdateItem) {
            val ctx = itemView.context

            // 应用图标
            Glide.with(ctx)
                .load(item.app?.iconUrl)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(icon)

            // 应用名称
            name.text = item.app?.name?.takeIf { it.isNotBlank() } ?: "应用更新 (${item.appId ?: item.id})"

            // 审核状态徽章
            val itemStatus = item.status.lowercase()
            // The status is lowercased before matching, so "APPROVED" also counts as approved. Any
            // other value, including an empty string, falls into the pending branch and shows the
            // buttons.
            when (itemStatus) {
                "approved" -> {
                    statusBadge.text = "已通过"
                    statusBadge.setTextColor(ContextCompat.getColor(ctx, R.color.success))
                    // Rows are recycled, so every branch sets the visibility of both actionsLayout
                    // and rejectReason. Otherwise a row reused from a pending entry could keep its
                    // buttons showing.
                    actionsLayout.visibility = android.view.View.GONE
                    rejectReason.visibility = android.view.View.GONE
                }
                "rejected" -> {
                    statusBadge.text = "已拒绝"
                    statusBadge.setTextColor(ContextCompat.getColor(ctx, R.color.error))
                    actionsLayout.visibility = android.view.View.GONE
                    // The reason line appears only for a non-blank reason; a null or blank reason
                    // hides it.
                    if (!item.rejectReason.isNullOrBlank()) {
                        rejectReason.visibility = android.view.View.VISIBLE
                        rejectReason.text = "🚫 拒绝原因：${item.rejectReason}"
                    } else {
                        rejectReason.visibility = android.view.View.GONE
                    }
                }
                else -> { // pending / other
                    statusBadge.text = "待审核"
                    statusBadge.setTextColor(ContextCompat.getColor(ctx, R.color.warning))
                    actionsLayout.visibility = android.view.View.VISIBLE
                    rejectReason.visibility = android.view.View.GONE
                }
            }

            // 版本号升级
            val currentVer = item.app?.version?.let { "v$it" } ?: "当前版"
            // versionNumber wins over version. For example, versionNumber null and version "2.1"
            // gives "v2.1", and both null gives "新版本".
            val targetVer = (item.versionNumber ?: item.version)?.let { "v$it" } ?: "新版本"
            versionChange.text = "版本升级：$currentVer → $targetVer"

            // 更新日志
            val log = item.changelog?.takeIf { it.isNotBlank() } ?: "未填写更新日志"
            changelog.text = log

            // 文件大小
            val sizeStr = item.fileSizeReadable
                ?: (item.packageSize?.let { sizeBytes -> "%.2f MB".format(sizeBytes / (1024.0 * 1024.0)) })
                ?: "未知大小"

            // 格式化日期
            val timeDisplay = item.createdAt?.take(16)?.replace("T", " ") ?: ""
            // fileSizeReadable is preferred. Otherwise packageSize bytes are divided by 1048576
            // and shown with two decimals, so 5242880 becomes "5.00 MB". The time keeps its first
            // 16 characters with T turned into a space, so yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd
            // HH:mm, and null shows nothing.
            metaInfo.text = "大小：$sizeStr  ·  提交时间：$timeDisplay"

            // 绑定一键操作
            btnApprove.setOnClickListener {
                // Listeners are reassigned on every bind, so a recycled row reports its current
                // entry and not one it showed before.
                onApproveClick(item)
            }
            btnReject.setOnClickListener {
                onRejectClick(item)
            }
        }
    }
}
