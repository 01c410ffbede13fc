/*
 * Renders rejected app submissions in a RecyclerView. ListAdapter diffs each submitted list
 * through DIFF, and onCreateViewHolder inflates one ItemRejectedAppBinding per holder.
 * onBindViewHolder fills the holder through VH.bind, then runs the entry animation keyed on
 * position and installs the click listener for that item. onViewRecycled resets alpha and
 * translationX and cancels the view's property animator, so a reused row does not keep a
 * half-finished entry state. Null or blank source fields are replaced by fixed placeholder texts
 * or, for the icon, an emoji.
 */
package com.eltetor.zhshop.ui.square

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltetor.zhshop.data.model.RejectedApp
import com.eltetor.zhshop.databinding.ItemRejectedAppBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.applyClickFeedback
import com.eltetor.zhshop.util.ZHTimeUtils

/**
 * 审核未通过列表 Adapter。
 *
 * @param onItemClick 点击回调
 */
class RejectedAppAdapter(
    private val onItemClick: ((RejectedApp) -> Unit)? = null,
) : ListAdapter<RejectedApp, RejectedAppAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<RejectedApp>() {
            // Rows are matched by id, and areContentsTheSame then relies on RejectedApp.equals, so
            // a row with the same id is rebound only when equals reports a difference.
            override fun areItemsTheSame(o: RejectedApp, n: RejectedApp) = o.id == n.id
            override fun areContentsTheSame(o: RejectedApp, n: RejectedApp) = o == n
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemRejectedAppBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.bind(item)

        // 入场动画：按 position 错开
        ZHAnimator.listItemEnterAdvanced(holder.itemView, position, 0, holder.itemView.context)
        // 点击反馈 + 点击回调
        holder.itemView.applyClickFeedback(holder.itemView.context).let {
            // The listener is replaced on every bind and captures this bind's item, so a recycled
            // view never reports the item it showed before; with no onItemClick a tap does
            // nothing.
            it.setOnClickListener { onItemClick?.invoke(item) }
        }
    }

    /** RecyclerView 回收复用时的清理，防止入场动画残留。*/
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        val v = holder.itemView
        v.alpha = 1f
        v.translationX = 0f
        v.animate().cancel()
    }

    class VH(private val binding: ItemRejectedAppBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: RejectedApp) {
            // 应用名（空时兜底）
            binding.tvName.text = item.name.takeIf { it.isNotBlank() } ?: "未命名应用"

            // 版本 + 开发者摘要
            val versionText = item.version?.takeIf { it.isNotBlank() } ?: ""
            // Falls back from developerName to developer.username, treating blank like null, and
            // ends at an empty string so the when below can test for emptiness.
            val developerText = item.developerName?.takeIf { it.isNotBlank() }
                ?: item.developer?.username?.takeIf { it.isNotBlank() }
                ?: ""
            // Example: version "2.1" and developer "dev" give "v2.1 · dev", version "2.1" alone
            // gives "v2.1", and neither gives the unknown placeholder.
            val metaText = when {
                versionText.isNotEmpty() && developerText.isNotEmpty() ->
                    "v$versionText · $developerText"
                versionText.isNotEmpty() -> "v$versionText"
                developerText.isNotEmpty() -> developerText
                else -> "未知"
            }
            binding.tvMeta.text = metaText

            // 专区 + 分类（拼接一行）
            val zoneText = item.zone?.name?.takeIf { it.isNotBlank() } ?: "未知专区"
            val categoryText = item.category?.name?.takeIf { it.isNotBlank() } ?: "未知分类"
            binding.tvZone.text = "$zoneText · $categoryText"

            // 简介（空时隐藏）
            val shortDesc = item.shortDesc?.takeIf { it.isNotBlank() } ?: "暂无简介"
            binding.tvShortDesc.text = shortDesc
            // Visibility follows the raw shortDesc and not the fallback, so the placeholder set
            // just above is hidden in exactly the case where it would be used.
            binding.tvShortDesc.visibility = if (item.shortDesc.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            // 拒绝原因
            val reason = item.rejectReason?.takeIf { it.isNotBlank() } ?: "未提供具体原因"
            binding.tvReason.text = reason

            // 审核时间
            binding.tvTime.text = ZHTimeUtils.format(
                item.reviewedAt ?: item.createdAt
            )

            // 状态标签「已拒绝」
            binding.tagRejected.setTagText("已拒绝")

            // 图标：优先网络，否则展示默认 emoji
            val iconUrl = item.iconUrl
            // Blank URLs count as missing. Both branches set the visibility of both views because
            // a reused holder may have shown the other branch last time.
            if (!iconUrl.isNullOrBlank()) {
                binding.tvIconEmoji.visibility = View.GONE
                binding.ivIcon.visibility = View.VISIBLE
                Glide.with(binding.ivIcon.context)
                    .load(iconUrl)
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .error(android.R.drawable.sym_def_app_icon)
                    .into(binding.ivIcon)
            } else {
                binding.tvIconEmoji.visibility = View.VISIBLE
                binding.ivIcon.visibility = View.GONE
                binding.tvIconEmoji.text = "📦"
            }
        }
    }
}
