package com.eltetor.zhshop.ui.square

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.data.model.RejectedComment

/**
 * 被拒应用下的留言列表：第一行昵称与时间，第二行内容。
 */
class RejectedCommentAdapter : ListAdapter<RejectedComment, RejectedCommentAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<RejectedComment>() {
            override fun areItemsTheSame(o: RejectedComment, n: RejectedComment) = o.id == n.id
            override fun areContentsTheSame(o: RejectedComment, n: RejectedComment) = o == n
        }
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvAuthor: TextView = view.findViewById(android.R.id.text1)
        val tvContent: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: VH, position: Int) {
        val comment = getItem(position)
        val name = comment.authorName.ifBlank { "匿名" }
        val time = comment.createdAt?.replace("T", " ")?.take(16)
        holder.tvAuthor.text = if (time.isNullOrBlank()) name else "$name · $time"
        holder.tvContent.text = comment.content
    }
}
