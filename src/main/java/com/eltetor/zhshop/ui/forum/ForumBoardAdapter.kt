/*
 * Shows forum boards as a RecyclerView list, one row per board. submitList replaces the whole
 * backing list and redraws every row. onBindViewHolder passes the board and its position to the
 * inner holder. The holder fills the texts with fallbacks, points the row click at the
 * constructor's onClick and starts an enter animation delayed by position.
 */
package com.eltetor.zhshop.ui.forum

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.data.model.ForumBoard
import com.eltetor.zhshop.databinding.ItemForumBoardBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.applyClickFeedback

class ForumBoardAdapter(
    private val onClick: (ForumBoard) -> Unit
) : RecyclerView.Adapter<ForumBoardAdapter.BoardViewHolder>() {

    private val boards = mutableListOf<ForumBoard>()

    fun submitList(list: List<ForumBoard>) {
        boards.clear()
        boards.addAll(list)
        // No diff is computed, so every visible row is rebound and replayed through its enter
        // animation on each submit.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoardViewHolder {
        val binding = ItemForumBoardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BoardViewHolder(binding)
    }

    override fun onBindViewHolder(holder: BoardViewHolder, position: Int) {
        // A failing bind is only logged, so that row keeps whatever views it last showed instead
        // of crashing the list.
        try {
            holder.bind(boards[position], position)
        } catch (e: Exception) {
            Log.e("ForumBoardAdapter", "bind failed at $position", e)
        }
    }

    override fun getItemCount(): Int = boards.size

    /**
     * Declared inner so bind can call the adapter's onClick without passing it in.
     */
    inner class BoardViewHolder(private val binding: ItemForumBoardBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(board: ForumBoard, position: Int) {
            binding.tvIcon.text = board.icon?.takeIf { it.isNotBlank() } ?: "💬"
            binding.tvName.text = board.name.ifBlank { "未命名板块" }
            binding.tvDesc.text = board.description?.takeIf { it.isNotBlank() } ?: "暂无介绍"
            // Null or blank descriptions hide the view, so the fallback text set just above never
            // actually shows.
            binding.tvDesc.visibility = if (board.description.isNullOrBlank()) View.GONE else View.VISIBLE
            binding.tvCountTag.setTagText(board.postCount.toString())

            // The listener is replaced on every bind, so a recycled row always reports the board
            // it currently displays.
            binding.root.applyClickFeedback(binding.root.context).setOnClickListener { onClick(board) }
            // Staggered enter animation by position
            ZHAnimator.listItemEnterAdvanced(binding.root, position, 0, binding.root.context)
        }
    }
}
