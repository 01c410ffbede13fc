package com.eltetor.zhshop.ui.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.CommunityUser

/**
 * 用户广场列表：首字头像 + 用户名，点击条目回调 onClick。
 * 直接读取调用方传入的列表，内容变化后由调用方 notify。
 */
class UserAdapter(
    private val users: List<CommunityUser>,
    private val onClick: (CommunityUser) -> Unit
) : RecyclerView.Adapter<UserAdapter.VH>() {

    /**
     * Reuses the item_friend layout. Status, dot and action are hidden in every bind.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvAvatar: TextView = view.findViewById(R.id.tv_avatar)
        val tvUsername: TextView = view.findViewById(R.id.tv_username)
        val tvStatus: TextView = view.findViewById(R.id.tv_status)
        val dotOnline: View = view.findViewById(R.id.dot_online)
        val tvAction: TextView = view.findViewById(R.id.tv_action)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
        LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
    )

    override fun onBindViewHolder(holder: VH, position: Int) {
        val user = users[position]
        // A blank username shows "未知用户", and the avatar takes the first character of whichever
        // name is shown.
        val name = user.username.ifBlank { "未知用户" }
        holder.tvAvatar.text = name.take(1)
        holder.tvUsername.text = name
        // 用户广场没有在线状态与操作按钮
        holder.tvStatus.visibility = View.GONE
        holder.dotOnline.visibility = View.GONE
        holder.tvAction.visibility = View.GONE
        // The listener is reset on each bind so a recycled row reports the user it now shows.
        holder.itemView.setOnClickListener { onClick(user) }
    }

    override fun getItemCount(): Int = users.size
}
