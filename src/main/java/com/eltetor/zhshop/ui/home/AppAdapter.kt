/*
 * Shows a list of App records as cards in a RecyclerView and passes taps to the callback given by
 * the caller. The adapter keeps its own mutable copy of the list. submitList replaces that copy in
 * full and forces a rebind of every row, so no diffing takes place. Each bind fills a card from
 * one App, loads its icon through Glide and runs an entrance animation for the position.
 * onViewRecycled then resets the view's transform and cancels any running animation, so a reused
 * view starts clean.
 */
package com.eltetor.zhshop.ui.home

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.eltetor.zhshop.data.model.App
import com.eltetor.zhshop.databinding.ItemAppBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.applyClickFeedback

class AppAdapter(
    private val onAppClick: (App) -> Unit
) : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {

    companion object {
        private const val TAG = "AppAdapter"
    }

    /**
     * Items are copied in from submitList, so later changes to the caller's list have no effect
     * here until it is submitted again.
     */
    private val apps = mutableListOf<App>()

    /**
     * A null list clears the adapter and shows an empty list.
     */
    fun submitList(list: List<App>?) {
        apps.clear()
        list?.let { apps.addAll(it) }
        Log.d(TAG, "submitList: size=${apps.size}")
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val binding = ItemAppBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return AppViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.bind(apps[position])
        // This runs on every bind, not only the first one, because notifyDataSetChanged rebinds
        // every visible row.
        ZHAnimator.listItemEnter(holder.itemView, position, holder.itemView.context)
    }

    /**
     * Without this reset, a reused view could show with an alpha, offset or scale left over from
     * an animation that was cut short.
     */
    override fun onViewRecycled(holder: AppViewHolder) {
        super.onViewRecycled(holder)
        // 恢复初始状态，取消进行中的动画
        holder.itemView.apply {
            alpha = 1f
            translationX = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
            animate().cancel()
        }
    }

    override fun getItemCount(): Int = apps.size

    inner class AppViewHolder(private val binding: ItemAppBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Every view is set on each bind, with visibility set in both branches, because a reused
         * view would otherwise keep the previous app's state. The size uses integer division, so
         * 5,500,000 bytes shows "5MB" and anything under 1 MiB shows "0MB". Ratings show one
         * decimal, so 4.25 shows as "★ 4.3".
         */
        fun bind(app: App) {
            // ---------- 名称 ----------
            binding.tvName.text = app.name.ifEmpty { "未知应用" }

            // ---------- APKS 标识 ----------
            binding.tvApksBadge?.visibility =
                if (app.isApks) android.view.View.VISIBLE else android.view.View.GONE

            // ---------- 描述 ----------
            val desc = app.shortDesc ?: app.description ?: ""
            // shortDesc wins whenever it is non-null, even when it is empty. When both are null,
            // the text is empty and the line is hidden.
            binding.tvDesc.text = desc
            binding.tvDesc.visibility = if (desc.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE

            // ---------- 分类标签 ----------
            val categoryName = app.category?.name ?: app.categoryId
            // A category name comes first. Otherwise the raw categoryId is shown, and if both are
            // null or empty the tag is hidden.
            if (!categoryName.isNullOrEmpty()) {
                binding.tvCategory.text = categoryName
                binding.tvCategory.visibility = android.view.View.VISIBLE
            } else {
                binding.tvCategory.visibility = android.view.View.GONE
            }

            // ---------- 评分 ----------
            binding.tvRating.text = String.format("%.1f", app.avgRating).let { "★ $it" }

            // ---------- 大小 ----------
            binding.tvSize.text = if (app.packageSize > 0) {
                "${(app.packageSize / 1024 / 1024)}MB"
            } else {
                "--"
            }

            // ---------- 下载量 ----------
            binding.tvDownloadCount.text = when {
                // The 10,000 check must come before the 1,000 one. For example, 25,300 becomes
                // "2.5万次下载".
                app.downloadCount >= 10000 -> String.format("%.1f万次下载", app.downloadCount / 10000.0)
                // For example, 1,240 becomes "1.2千次下载"; counts under 1,000 are shown exactly.
                app.downloadCount >= 1000 -> String.format("%.1f千次下载", app.downloadCount / 1000.0)
                else -> "${app.downloadCount}次下载"
            }

            // ---------- 图标 ----------
            Glide.with(binding.ivIcon.context)
                .load(app.iconUrl)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .error(android.R.drawable.sym_def_app_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(binding.ivIcon)

            // ---------- 共享元素过渡 ----------
            binding.ivIcon.transitionName = "app_icon_${app.id}"

            // ---------- 点击 + 反馈 ----------
            binding.root.applyClickFeedback(binding.root.context).setOnClickListener {
                // This captures the App of this bind. The listener is replaced on each bind, so a
                // reused card reports the app it currently shows.
                onAppClick(app)
            }
        }
    }
}
