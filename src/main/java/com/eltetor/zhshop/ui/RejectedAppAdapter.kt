/*
 * Shows rejected apps as a RecyclerView list. Each row has an icon, the name, a subtitle and the
 * rejection reason, and tapping a row passes its RejectedApp to onClick. submitList swaps in a new
 * list and redraws every row. Each bind first restyles the card through CardStyleManager, then
 * ViewHolder.bind fills in the row's views.
 */
package com.eltetor.zhshop.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.RejectedApp

class RejectedAppAdapter(
    private val onClick: (RejectedApp) -> Unit
) : RecyclerView.Adapter<RejectedAppAdapter.ViewHolder>() {

    private var items: List<RejectedApp> = emptyList()

    /**
     * The given list is stored by reference and every row is redrawn, with no diffing, so later
     * changes to that list show only after another call.
     */
    fun submitList(newItems: List<RejectedApp>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rejected_app, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The style is reapplied on each bind, so a recycled card gets it again before it shows
        // new data.
        CardStyleManager.apply(holder.itemView)
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ShapeableImageView = view.findViewById(R.id.appIcon)
        private val name: TextView = view.findViewById(R.id.appName)
        private val desc: TextView = view.findViewById(R.id.appDesc)
        private val rejectReason: TextView = view.findViewById(R.id.rejectReason)

        fun bind(app: RejectedApp) {
            name.text = app.name

            // 副标题：开发者 · 版本 · 分类，为空时退回简介
            val meta = buildString {
                app.developerName?.let { append(it) }
                app.version?.let {
                    if (isNotEmpty()) append("  \u00b7  ")
                    append("v$it")
                }
                app.category?.name?.let {
                    if (isNotEmpty()) append("  \u00b7  ")
                    append(it)
                }
            }
            // If developer, version and category are all null, the short description is used, and
            // the subtitle is blank if that is null too.
            desc.text = meta.ifEmpty { app.shortDesc ?: "" }

            // 拒绝原因
            val reason = app.rejectReason
            // Null and empty reasons both get the fixed second text, so the field is never left
            // showing an earlier row's reason.
            if (!reason.isNullOrEmpty()) {
                rejectReason.text = "\ud83d\udeab 拒绝原因：$reason"
            } else {
                rejectReason.text = "\ud83d\udeab 未提供拒绝原因"
            }

            // The same drawable is shown while loading and when loading fails.
            Glide.with(itemView.context)
                .load(app.iconUrl)
                .placeholder(R.drawable.ic_apps_24)
                .error(R.drawable.ic_apps_24)
                .into(icon)

            // The listener is set again on every bind, so a recycled row reports the app it shows
            // now.
            itemView.setOnClickListener { onClick(app) }
        }
    }
}
