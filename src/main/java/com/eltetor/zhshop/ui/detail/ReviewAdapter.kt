package com.eltetor.zhshop.ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.data.model.Review

/**
 * 应用详情的评论列表：第一行星级（1–5 颗），第二行评论内容与日期。
 */
class ReviewAdapter : ListAdapter<Review, ReviewAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Review>() {
            // Rows are matched by id. Content equality uses Review's ==, so any changed field
            // rebinds the row.
            override fun areItemsTheSame(o: Review, n: Review) = o.id == n.id
            override fun areContentsTheSame(o: Review, n: Review) = o == n
        }
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvRating: TextView = view.findViewById(android.R.id.text1)
        val tvComment: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: VH, position: Int) {
        val review = getItem(position)
        // Clamping keeps repeat counts within 0..5. A rating of 7 shows five filled stars, and 0
        // or below shows five hollow ones.
        val stars = review.rating.coerceIn(0, 5)
        holder.tvRating.text = "★".repeat(stars) + "☆".repeat(5 - stars)
        // 日期只保留 "T" 之前的部分
        val date = review.createdAt?.substringBefore("T")
        // Without a date, only the comment is shown, with no trailing line break.
        holder.tvComment.text = if (date.isNullOrBlank()) review.comment else "${review.comment}\n$date"
    }
}
