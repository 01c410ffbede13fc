/*
 * Shows the signed-in user's own apps as a RecyclerView list with management buttons. `submitList`
 * swaps the whole backing list and redraws every row. Each `MyAppViewHolder` fills one row from an
 * `AppItem`: icon, name, a status badge, a meta line and a description. Its buttons and the row
 * itself hand that same `AppItem` back to the four callbacks given to the adapter.
 */
package com.eltetor.zhshop.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltetor.zhshop.R
import com.eltetor.zhshop.model.AppItem

/**
 * The adapter never changes an item; each callback just receives the `AppItem` of the row that was
 * clicked.
 */
class MyAppsAdapter(
    private val onEditClick: (AppItem) -> Unit,
    private val onUpdateVersionClick: (AppItem) -> Unit,
    private val onTogglePublishClick: (AppItem) -> Unit,
    private val onItemClick: (AppItem) -> Unit
) : RecyclerView.Adapter<MyAppsAdapter.MyAppViewHolder>() {
    /**
     * Filled only by `submitList`, which copies the caller's elements, so later changes to the
     * caller's list show only after another `submitList`.
     */
    private val apps = mutableListOf<AppItem>()

    fun submitList(newList: List<AppItem>) {
        apps.clear()
        apps.addAll(newList)
        // Old and new lists are never compared, so every visible row is rebound, even when nothing
        // changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_app, parent, false)
        return MyAppViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyAppViewHolder, position: Int) {
        holder.bind(apps[position])
    }

    override fun getItemCount(): Int = apps.size

    /**
     * Declared `inner` so that `bind` can reach the adapter's callback fields.
     */
    inner class MyAppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.myAppIcon)
        private val name: TextView = view.findViewById(R.id.myAppName)
        private val statusBadge: TextView = view.findViewById(R.id.myAppStatusBadge)
        private val meta: TextView = view.findViewById(R.id.myAppMeta)
        private val shortDesc: TextView = view.findViewById(R.id.myAppShortDesc)
        private val btnEdit: Button = view.findViewById(R.id.btnEditInfo)
        private val btnUpdate: Button = view.findViewById(R.id.btnUpdateVersion)
        private val btnTogglePublish: Button = view.findViewById(R.id.btnUnpublishOrRepublish)

        /**
         * Holders are reused, so every field is set on each call; a branch that skipped one would
         * leave the previous row's text or colour behind.
         */
        fun bind(app: AppItem) {
            val context = itemView.context

            // The launcher icon is shown while the image loads and if the load fails.
            Glide.with(context).load(app.iconUrl)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(icon)
            name.text = app.name.ifBlank { "未命名应用" }

            // Lower-casing makes "PENDING" match "pending"; a null or unrecognised status falls
            // through to the approved branch.
            val status = app.status?.lowercase() ?: "approved"
            // "pending" and approved rows get the unpublish label, while "rejected" and
            // "unpublished" rows get the republish label.
            when (status) {
                "pending" -> {
                    statusBadge.text = "审核中"
                    statusBadge.setTextColor(ContextCompat.getColor(context, R.color.warning))
                    btnTogglePublish.text = "⏸️ 下架"
                    btnTogglePublish.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                }
                "rejected" -> {
                    statusBadge.text = "已拒绝"
                    statusBadge.setTextColor(ContextCompat.getColor(context, R.color.error))
                    btnTogglePublish.text = "▶️ 重新上架"
                    btnTogglePublish.setTextColor(ContextCompat.getColor(context, R.color.primary))
                }
                "unpublished" -> {
                    statusBadge.text = "已下架"
                    statusBadge.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                    btnTogglePublish.text = "▶️ 重新上架"
                    btnTogglePublish.setTextColor(ContextCompat.getColor(context, R.color.primary))
                }
                else -> { // approved
                    statusBadge.text = "已上架"
                    statusBadge.setTextColor(ContextCompat.getColor(context, R.color.success))
                    btnTogglePublish.text = "⏸️ 下架"
                    btnTogglePublish.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                }
            }

            val categoryName = app.category?.name ?: "常规"
            // For example, version "2.3", category null and `downloadCount` 15 give the default
            // category name, then "v2.3", then "15" plus the download suffix.
            val version = app.version?.let { "v$it" } ?: "v1.0"
            val downloads = "${app.downloadCount} 次下载"
            meta.text = "$categoryName · $version · $downloads"
            // `shortDesc` is used if it is non-blank, then `description`; fallback text is shown
            // only when both are null or blank.
            shortDesc.text = when {
                !app.shortDesc.isNullOrBlank() -> app.shortDesc
                !app.description.isNullOrBlank() -> app.description
                else -> "暂无描述"
            }

            // Listeners are replaced on each bind, so a recycled row reports the app it now shows,
            // not the one it held before.
            btnEdit.setOnClickListener { onEditClick(app) }
            btnUpdate.setOnClickListener { onUpdateVersionClick(app) }
            btnTogglePublish.setOnClickListener { onTogglePublishClick(app) }
            itemView.setOnClickListener { onItemClick(app) }
        }
    }
}
