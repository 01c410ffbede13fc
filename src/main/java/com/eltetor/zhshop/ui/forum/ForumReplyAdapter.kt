/*
 * Shows the replies to a post as rows with floor number, author, time, content and a like button,
 * and passes a liked reply to the onLike callback. submitList replaces the whole list and redraws
 * every row, and getCurrentList returns a snapshot.
 */
package com.eltetor.zhshop.ui.forum

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.data.model.ForumReply
import com.eltetor.zhshop.databinding.ItemForumReplyBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator

class ForumReplyAdapter(
    private val onLike: (ForumReply) -> Unit
) : RecyclerView.Adapter<ForumReplyAdapter.ReplyViewHolder>() {

    private val replies = mutableListOf<ForumReply>()

    fun submitList(list: List<ForumReply>) {
        replies.clear()
        replies.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * A copy, so callers cannot change the backing list and the snapshot does not change on later
     * submits.
     */
    fun getCurrentList(): List<ForumReply> = replies.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyViewHolder {
        val binding = ItemForumReplyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ReplyViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ReplyViewHolder, position: Int) {
        holder.bind(replies[position], position)
    }

    override fun getItemCount() = replies.size

    inner class ReplyViewHolder(private val binding: ItemForumReplyBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(reply: ForumReply, position: Int) {
            binding.tvFloor.setTagText("#${reply.floorNum}")
            binding.tvAuthor.text = reply.authorName.ifBlank { "匿名" }
            binding.tvTime.text = formatTime(reply.createdAt)
            binding.tvContent.text = reply.content
            // Shows the count held by the reply object; a new count appears only after submitList
            // delivers updated replies.
            binding.btnLike.setButtonText("❤ ${reply.likeCount}")
            // Rebound on every bind so a recycled row likes the reply it currently shows.
            binding.btnLike.setOnZHClick { onLike(reply) }

            // 列表项入场动画
            ZHAnimator.listItemEnter(binding.root, position, binding.root.context)
        }

        /**
         * Same as the post list's formatting: the T becomes a space and the first 16 characters
         * are kept, with a fallback for null or blank.
         */
        private fun formatTime(time: String?): String {
            if (time.isNullOrBlank()) return "刚刚"
            return time.replace("T", " ").take(16)
        }
    }
}
