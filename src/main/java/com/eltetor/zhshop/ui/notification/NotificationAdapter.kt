package com.eltetor.zhshop.ui.notification

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.Notification
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.applyClickFeedback

class NotificationAdapter(
    private val onClick: (Notification) -> Unit,
    private val onDelete: (Notification) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.VH>() {

    private val items = mutableListOf<Notification>()

    fun submitList(list: List<Notification>) {
        items.clear()
        items.addAll(list)
        // The whole list is replaced, so every row is rebound; there is no item-level diffing.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        try {
            // A failing bind is logged and skipped, so the row keeps whatever views the recycled
            // holder last showed instead of crashing the list.
            holder.bind(items[position], position)
        } catch (e: Exception) {
            Log.e("NotificationAdapter", "bind failed at $position", e)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvTypeIcon:  TextView = view.findViewById(R.id.tv_type_icon)
        private val tvTitle:     TextView = view.findViewById(R.id.tv_title)
        private val tvTime:      TextView = view.findViewById(R.id.tv_time)
        private val tvContent:   TextView = view.findViewById(R.id.tv_content)
        private val tvPriority:  TextView = view.findViewById(R.id.tv_priority)
        private val tvAction:    TextView = view.findViewById(R.id.tv_action)
        private val dotUnread:   View     = view.findViewById(R.id.dot_unread)

        fun bind(item: Notification, position: Int) {
            tvTypeIcon.text  = when (item.type) {
                "community" -> "🌐"
                "friend"    -> "👥"
                "forum"     -> "💬"
                "system"    -> "⚙️"
                else        -> "🔔"
            }
            tvTitle.text     = item.title?.takeIf { it.isNotBlank() } ?: "系统通知"
            // Blank content counts as absent, and then the view is hidden, so the placeholder text
            // is not seen.
            val content      = item.content?.takeIf { it.isNotBlank() }
            tvContent.text   = content ?: "无内容"
            // Only show content when non-empty
            tvContent.visibility = if (content == null) View.GONE else View.VISIBLE
            tvTime.text      = formatTime(item.createdAt)
            dotUnread.visibility   = if (!item.isRead) View.VISIBLE else View.GONE
            tvPriority.text  = when (item.priority) {
                "high" -> "⚡ 重要"
                "low"  -> "低优先级"
                else   -> ""
            }
            // Unknown priorities map to an empty string, which hides the badge rather than leaving
            // a blank gap.
            tvPriority.visibility = if (tvPriority.text.isNullOrBlank()) View.GONE else View.VISIBLE
            // Listeners are reassigned on every bind because holders are recycled; a stale
            // listener would act on a previous item.
            tvAction.setOnClickListener { onDelete(item) }
            itemView.applyClickFeedback(itemView.context)
                .setOnClickListener { onClick(item) }
            // The enter animation runs on every bind, including rebinds after submitList, with
            // position driving its offset.
            ZHAnimator.listItemEnterAdvanced(itemView, position, 0, itemView.context)
        }

        private fun formatTime(dateStr: String?): String {
            if (dateStr.isNullOrBlank()) return ""
            // Splits an ISO-like timestamp at "T" and drops fractional seconds and a "+" offset:
            // "2024-05-01T10:20:30.123+08:00" becomes "2024-05-01 10:20:30". Without a "T",
            // substringAfter returns the whole string, so the date appears twice.
            return try { dateStr.substringBefore("T").let { "$it ${dateStr.substringAfter("T").substringBefore(".").substringBefore("+")}"} } catch (_: Exception) { dateStr }
        }
    }
}
