/*
 * Shows Friend rows in a RecyclerView, with the mode string given at construction deciding what
 * each row's action button shows and does. submitList swaps the whole backing list, VH binds one
 * Friend per row, and row taps go to onClick while action taps go to onAction.
 */
package com.eltetor.zhshop.ui.friend

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.Friend
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.applyClickFeedback

/**
 * Only "requests" and "blocked" get special handling; any other mode, including the default, hides
 * the action button.
 */
class FriendAdapter(
    private val mode: String = "friends",
    private val onClick: (Friend) -> Unit,
    private val onAction: (Friend) -> Unit
) : RecyclerView.Adapter<FriendAdapter.VH>() {

    private val items = mutableListOf<Friend>()

    /**
     * The elements are copied into items, so later changes to the caller's list do not reach the
     * adapter; notifyDataSetChanged rebinds every visible row without any diffing.
     */
    fun submitList(list: List<Friend>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
        return VH(v)
    }

    /**
     * A failure inside bind is logged and swallowed, so a bad item leaves that recycled row partly
     * bound instead of crashing the list.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        try {
            holder.bind(items[position], position)
        } catch (e: Exception) {
            Log.e("FriendAdapter", "bind failed at $position", e)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvAvatar: TextView = view.findViewById(R.id.tv_avatar)
        private val tvUsername: TextView = view.findViewById(R.id.tv_username)
        private val tvStatus: TextView = view.findViewById(R.id.tv_status)
        private val dotOnline: View = view.findViewById(R.id.dot_online)
        private val tvAction: TextView = view.findViewById(R.id.tv_action)

        fun bind(item: Friend, position: Int) {
            // A blank username shows a placeholder. For the avatar, "alice" gives "A", while a
            // leading digit or space, or an empty name, gives the emoji.
            tvUsername.text = item.friend.username.ifBlank { "未知用户" }

            // 首字符头像
            tvAvatar.text = item.friend.username.firstOrNull()?.let {
                if (it.isLetter()) it.uppercaseChar().toString() else "👤"
            } ?: "👤"

            // 在线状态
            val p = item.presence
            // Only the exact status "online" counts; a null presence or any other status falls
            // back to the last-seen date, or to the offline text when that date is null.
            if (p != null && p.status == "online") {
                dotOnline.visibility = View.VISIBLE
                tvStatus.text = "在线"
                tvStatus.setTextColor(0xFF4CAF50.toInt())
            } else {
                dotOnline.visibility = View.GONE
                tvStatus.text = p?.lastSeenAt?.let { "最后在线: ${formatTime(it)}" } ?: "离线"
                tvStatus.setTextColor(0x99FFFFFF.toInt())
            }

            // 操作按钮
            when (mode) {
                "requests" -> {
                    if (item.status == "pending_incoming") {
                        tvAction.visibility = View.VISIBLE
                        tvAction.text = "接受"
                        tvAction.setOnClickListener { onAction(item) }
                    } else if (item.status == "pending_outgoing") {
                        tvAction.visibility = View.VISIBLE
                        tvAction.text = "待确认"
                        tvAction.setTextColor(0x99FFFFFF.toInt())
                        tvAction.setOnClickListener { }
                    } else {
                        tvAction.visibility = View.GONE
                    }
                    // In requests mode this replaces the presence text set above; unknown statuses
                    // are shown raw.
                    tvStatus.text = when (item.status) {
                        "pending_incoming" -> "请求添加你为好友"
                        "pending_outgoing" -> "等待对方确认"
                        else -> item.status
                    }
                }
                "blocked" -> {
                    tvAction.visibility = View.VISIBLE
                    tvAction.text = "移除"
                    tvAction.setOnClickListener { onAction(item) }
                }
                else -> {
                    tvAction.visibility = View.GONE
                }
            }

            // 按压反馈 + 点击回调
            itemView.applyClickFeedback(itemView.context).setOnClickListener { onClick(item) }

            // 列表入场动画
            ZHAnimator.listItemEnterAdvanced(itemView, position, 0, itemView.context)
        }

        private fun formatTime(dateStr: String): String {
            return try {
                // "YYYY-MM-DDThh:mm" becomes "MM-DD". If the part before "T" is shorter than five
                // characters, substring throws and the input is returned unchanged.
                dateStr.substringBefore("T").substring(5) // 提取 MM-DD
            } catch (e: Exception) { dateStr }
        }
    }
}
