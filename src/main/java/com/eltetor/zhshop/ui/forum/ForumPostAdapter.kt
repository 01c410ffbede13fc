/*
 * Shows forum posts in a RecyclerView, one row per post, and passes a tapped post to the onClick
 * callback supplied by the owner. submitList swaps in a whole new list, and onBindViewHolder hands
 * each post and its position to the inner PostViewHolder. The holder fills the row, shortens
 * counts and timestamps, wires the tap and starts a position-based entry animation. A failure
 * while binding is logged rather than thrown.
 */
package com.eltetor.zhshop.ui.forum

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.data.model.ForumPost
import com.eltetor.zhshop.databinding.ItemForumPostBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator

class ForumPostAdapter(
    private val onClick: (ForumPost) -> Unit
) : RecyclerView.Adapter<ForumPostAdapter.PostViewHolder>() {

    /**
     * Backing list owned by the adapter, changed only by submitList.
     */
    private val posts = mutableListOf<ForumPost>()

    fun submitList(list: List<ForumPost>) {
        posts.clear()
        posts.addAll(list)
        // The whole list is replaced with no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val binding = ItemForumPostBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PostViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        try {
            holder.bind(posts[position], position)
        } catch (e: Exception) {
            Log.e("ForumPostAdapter", "bind failed at $position", e)
        }
    }

    override fun getItemCount() = posts.size

    /**
     * Inner so that bind can reach the adapter's onClick.
     */
    inner class PostViewHolder(private val binding: ItemForumPostBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(post: ForumPost, position: Int) {
            binding.tvPinned.visibility = if (post.isPinned) View.VISIBLE else View.GONE
            binding.tvBoard.setTagText(post.board?.name ?: "未分类")
            binding.tvAuthor.text = post.authorName.ifBlank { "匿名" }
            binding.tvTitle.text = post.title.ifBlank { "无标题" }

            if (post.apps.isNotEmpty()) {
                binding.llApps.visibility = View.VISIBLE
                binding.tvApps.text = post.apps.joinToString(" · ") { it.name }
            } else {
                binding.llApps.visibility = View.GONE
            }

            binding.tvViews.text = formatCount(post.viewCount)
            binding.tvReplies.text = formatCount(post.replyCount)
            binding.tvLikes.text = formatCount(post.likeCount)
            binding.tvTime.text = formatTime(post.createdAt)

            // Set again on every bind so a recycled row always opens the post it is currently
            // showing.
            binding.root.setOnClickListener {
                ZHAnimator.bounce(it, it.context)
                onClick(post)
            }

            // 列表项入场动画
            ZHAnimator.listItemEnter(binding.root, position, binding.root.context)
        }

        /**
         * Worked values: 999 gives "999", 1500 gives "1.5k", 12345 gives "1.2w"; rounding makes
         * 9999 show as "10.0k".
         */
        private fun formatCount(n: Int): String = when {
            n < 1000 -> n.toString()
            n < 10000 -> "%.1fk".format(n / 1000.0)
            else -> "%.1fw".format(n / 10000.0)
        }

        /**
         * Replaces the T separator of an ISO-style timestamp with a space and keeps the first 16
         * characters, which is the date plus hours and minutes; null or blank input gives the
         * fallback text.
         */
        private fun formatTime(time: String?): String {
            if (time.isNullOrBlank()) return "刚刚"
            return try {
                time.replace("T", " ").take(16)
            } catch (_: Exception) { "刚刚" }
        }
    }
}
