package com.eltetor.zhshop.ui.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.data.model.ReviewReply

/**
 * 活动详情里的回复列表：第一行回复者，第二行内容与时间。
 * 直接读取调用方传入的列表，内容变化后由调用方 notify。
 */
class ReplyAdapter(
    private val replies: List<ReviewReply>
) : RecyclerView.Adapter<ReplyAdapter.VH>() {

    /**
     * text1 and text2 are the two lines of simple_list_item_2.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvAuthor: TextView = view.findViewById(android.R.id.text1)
        val tvContent: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: VH, position: Int) {
        val reply = replies[position]
        // A null profile, or a null or blank username, shows "匿名".
        holder.tvAuthor.text = reply.profile?.username?.ifBlank { null } ?: "匿名"
        // 时间只保留到分钟，如 "2024-01-02T03:04:05" → "2024-01-02 03:04"
        val time = reply.createdAt?.replace("T", " ")?.take(16)
        // Without a time, only the content is shown, with no trailing line break.
        holder.tvContent.text = if (time.isNullOrBlank()) reply.content else "${reply.content}\n$time"
    }

    override fun getItemCount(): Int = replies.size
}
