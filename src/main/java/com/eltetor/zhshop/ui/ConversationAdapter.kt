package com.eltetor.zhshop.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.Conversation
import com.eltetor.zhshop.model.PresenceItem
import com.eltetor.zhshop.util.ZHTimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 会话列表：头像首字、名称、最后一条消息、时间、未读数、免打扰标记与对方在线状态。
 * 单击进入会话，长按交给调用方（免打扰菜单）。
 */
class ConversationAdapter(
    private val onClick: (Conversation) -> Unit,
    private val onLongClick: (Conversation) -> Unit = {}
) : RecyclerView.Adapter<ConversationAdapter.ConvViewHolder>() {

    companion object {
        /** 消息时间：今天只显示 HH:mm，其他日期显示 MM-dd HH:mm */
        fun formatTime(iso: String?): String {
            // Assumes text shaped like "yyyy-MM-dd HH:mm": index 11 starts the time and index 5
            // starts the month. An empty result shows no time.
            val full = ZHTimeUtils.format(iso)
            if (full.isEmpty()) return ""
            // "Today" is the device's current date.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            return if (full.startsWith(today)) full.substring(11) else full.substring(5)
        }
    }

    private var items: List<Conversation> = emptyList()
    private var mutedIds: Set<String> = emptySet()
    private var presence: Map<String, PresenceItem> = emptyMap()

    fun submitList(list: List<Conversation>) {
        items = list
        notifyDataSetChanged()
    }

    fun setMutedIds(ids: Set<String>) {
        mutedIds = ids
        notifyDataSetChanged()
    }

    /** 以用户 id 为键的在线状态；单聊按 ownerId（无则最后一条消息的发送者）查找 */
    fun setPresence(map: Map<String, PresenceItem>) {
        presence = map
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConvViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)
        return ConvViewHolder(view)
    }

    override fun onBindViewHolder(holder: ConvViewHolder, position: Int) {
        CardStyleManager.apply(holder.itemView)
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ConvViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: TextView = view.findViewById(R.id.convAvatar)
        private val name: TextView = view.findViewById(R.id.convName)
        private val lastMsg: TextView = view.findViewById(R.id.convLastMsg)
        private val time: TextView = view.findViewById(R.id.convTime)
        private val unread: TextView = view.findViewById(R.id.convUnread)
        private val muteIndicator: View = view.findViewById(R.id.convMuteIndicator)
        private val presenceDot: View = view.findViewById(R.id.convPresenceDot)

        fun bind(conv: Conversation) {
            // A blank display name falls back to name, then to "会话". The avatar shows the first
            // character of the result.
            val title = conv.displayName.ifBlank { conv.name ?: "会话" }
            name.text = title
            avatar.text = title.take(1)

            val msg = conv.lastMessage
            // A revoked message shows "消息已撤回" whatever its type.
            lastMsg.text = when {
                msg == null -> "暂无消息"
                msg.isRevoked -> "消息已撤回"
                msg.type == "image" -> "[图片]"
                msg.type == "file" -> "[文件]"
                msg.type == "link" -> "[链接]"
                else -> msg.content
            }
            time.text = formatTime(msg?.createdAt)

            // Missing member info counts as zero unread, which hides the badge.
            val count = conv.memberInfo?.unreadCount ?: 0
            unread.visibility = if (count > 0) View.VISIBLE else View.GONE
            // Counts above 99 show as "99+".
            unread.text = if (count > 99) "99+" else count.toString()

            muteIndicator.visibility = if (conv.id in mutedIds) View.VISIBLE else View.GONE

            // Only direct chats look up presence, so group chats always hide the dot. The lookup
            // uses ownerId, or the last sender when ownerId is null.
            val partnerId = if (conv.type == "direct") conv.ownerId ?: msg?.senderId else null
            val p = partnerId?.let { presence[it] }
            if (p == null) {
                presenceDot.visibility = View.GONE
            } else {
                presenceDot.visibility = View.VISIBLE
                presenceDot.setBackgroundResource(
                    when {
                        p.isOnline -> R.drawable.bg_presence_dot_online
                        p.isAway -> R.drawable.bg_presence_dot_away
                        p.isBusy -> R.drawable.bg_presence_dot_busy
                        else -> R.drawable.bg_presence_dot_offline
                    }
                )
            }

            itemView.setOnClickListener { onClick(conv) }
            // Returning true consumes the long press, so no click follows it.
            itemView.setOnLongClickListener { onLongClick(conv); true }
        }
    }
}
