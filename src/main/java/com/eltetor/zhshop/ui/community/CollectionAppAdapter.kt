package com.eltetor.zhshop.ui.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltetor.zhshop.data.model.AppDetail
import com.eltetor.zhshop.databinding.ItemCollectionAppBinding

/**
 * 收藏夹详情里的应用列表：图标、名称、简介，点击条目回调 onClick。
 */
class CollectionAppAdapter(
    private val onClick: (AppDetail) -> Unit
) : RecyclerView.Adapter<CollectionAppAdapter.VH>() {

    private val apps = mutableListOf<AppDetail>()

    /** 整体替换列表（复制一份）并重绘 */
    fun submitList(list: List<AppDetail>) {
        // The rows are copied, so later changes to the caller's list do not show until the next
        // submitList.
        apps.clear()
        apps.addAll(list)
        notifyDataSetChanged()
    }

    class VH(val binding: ItemCollectionAppBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
        ItemCollectionAppBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun onBindViewHolder(holder: VH, position: Int) {
        val app = apps[position]
        val b = holder.binding
        /**
         * A blank name shows "未知应用".
         */
        b.tvAppName.text = app.name.ifBlank { "未知应用" }
        b.tvAppDesc.text = app.shortDescCompat
        /**
         * A blank short description hides the line instead of leaving a gap.
         */
        b.tvAppDesc.visibility = if (app.shortDescCompat.isBlank()) View.GONE else View.VISIBLE
        /**
         * Both placeholder and error use the system default icon, so a null or failing URL still
         * shows an icon.
         */
        Glide.with(b.ivAppIcon)
            .load(app.iconUrlCompat)
            .placeholder(android.R.drawable.sym_def_app_icon)
            .error(android.R.drawable.sym_def_app_icon)
            .into(b.ivAppIcon)
        b.root.setOnClickListener { onClick(app) }
    }

    override fun getItemCount(): Int = apps.size
}
