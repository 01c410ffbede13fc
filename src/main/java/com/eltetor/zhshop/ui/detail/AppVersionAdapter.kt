/*
 * Shows app versions in a RecyclerView, one row per AppVersion. submitList replaces the whole
 * backing list and redraws every row. onBindViewHolder writes each version's name, date and
 * changelog into the row's three text views.
 */
package com.eltetor.zhshop.ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.AppVersion

class AppVersionAdapter : RecyclerView.Adapter<AppVersionAdapter.VH>() {
    private val items = mutableListOf<AppVersion>()
    fun submitList(list: List<AppVersion>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_app_version, parent, false))
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvName.text = "v${item.version}"
        // Keeps only the text before the first "T", which drops the time part of a timestamp. A
        // string without "T" shows unchanged, and a null createdAt shows fixed fallback text.
        holder.tvDate.text = item.createdAt?.substringBefore("T") ?: "未知"
        holder.tvChangelog.text = item.changelog ?: "暂无更新说明"
    }
    override fun getItemCount(): Int = items.size
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_version_name)
        val tvDate: TextView = itemView.findViewById(R.id.tv_version_date)
        val tvChangelog: TextView = itemView.findViewById(R.id.tv_version_changelog)
    }
}
