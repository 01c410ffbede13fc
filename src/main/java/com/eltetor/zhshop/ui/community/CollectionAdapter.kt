/*
 * Renders a fixed list of Collection items in a RecyclerView, one inflated item binding per row,
 * and forwards row taps to the required onClick callback. bind fills in the title, the creator
 * with a placeholder for null, a like and subscription line, and a comma-joined tag list.
 */
package com.eltetor.zhshop.ui.community

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.data.model.Collection
import com.eltetor.zhshop.databinding.ItemCollectionBinding

class CollectionAdapter(
    private val collections: List<Collection>,
    private val onClick: (Collection) -> Unit
) : RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder>() {

    inner class CollectionViewHolder(val binding: ItemCollectionBinding) : 
        RecyclerView.ViewHolder(binding.root) {
        fun bind(collection: Collection) {
            binding.tvTitle.text = collection.title
            binding.tvCreator.text = collection.creatorName ?: "未知创建者"
            // For example, 3 likes and 12 subscriptions render as "3 赞 · 12 订阅".
            binding.tvStats.text = "${collection.likeCount} 赞 · ${collection.subscriptionCount} 订阅"
            
            // 显示标签
            val tagsText = collection.tags.joinToString(", ").ifBlank { "无标签" }
            binding.tvTags.text = tagsText
            
            // The listener is reset on every bind, so a recycled row reports the collection it now
            // shows.
            binding.root.setOnClickListener {
                onClick(collection)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
        val binding = ItemCollectionBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return CollectionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
        holder.bind(collections[position])
    }

    override fun getItemCount(): Int = collections.size
}
