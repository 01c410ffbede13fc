/*
 * Builds the profile screen as a RecyclerView list: one header row at position 0 and, below it, a
 * list of action rows. The rows depend on whether a user is logged in and on their admin role.
 * setUserInfo and setPublicProfile store the AuthUser and the UserPublicProfile and refresh the
 * whole list. The header takes each value from the public profile first and falls back to the
 * AuthUser. Each action row rebuilds the action list and takes its entry by index. Its click
 * either calls one of the constructor callbacks or starts an activity through the Context saved
 * while binding action rows.
 */
package com.eltetor.zhshop.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.eltetor.zhshop.AboutActivity
import com.eltetor.zhshop.AdminVersionReviewActivity
import com.eltetor.zhshop.FavoritesActivity
import com.eltetor.zhshop.MyAppsActivity
import com.eltetor.zhshop.MySponsorApplicationsActivity
import com.eltetor.zhshop.NotificationActivity
import com.eltetor.zhshop.R
import com.eltetor.zhshop.SettingsActivity
import com.eltetor.zhshop.UploadAppActivity
import com.eltetor.zhshop.model.AuthUser
import com.eltetor.zhshop.model.UserBadge
import com.eltetor.zhshop.model.UserPublicProfile

/**
 * Logout and login callbacks are required; edit-profile and change-password default to no-ops.
 */
class ProfileAdapter(
    private val onLogoutClick: () -> Unit,
    private val onLoginClick: () -> Unit,
    private val onEditProfileClick: (AuthUser) -> Unit = {},
    private val onChangePasswordClick: () -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View types returned by getItemViewType and checked in onCreateViewHolder.
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ACTION = 1
    }

    // One action row: the button label and the handler its click runs.
    data class ActionItem(val title: String, val onClick: () -> Unit)

    private var user: AuthUser? = null
    private var publicProfile: UserPublicProfile? = null
    // Set whenever an action row is bound and read only when an action is clicked. Until the first
    // action row binds, it is null and the activity-starting actions do nothing.
    private var itemViewContext: android.content.Context? = null

    // Passing null switches the list to the logged-out header and its three actions.
    fun setUserInfo(newUser: AuthUser?) {
        user = newUser
        notifyDataSetChanged()
    }

    fun setPublicProfile(profile: UserPublicProfile?) {
        publicProfile = profile
        // Every row is refreshed, since the profile role can add or remove the admin item.
        notifyDataSetChanged()
    }

    // Any view type other than TYPE_HEADER gets an action row.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.item_profile_header, parent, false)
            return HeaderViewHolder(view)
        }
        val view = inflater.inflate(R.layout.item_profile_action, parent, false)
        return ActionViewHolder(view)
    }

    // Action rows start at position 1, so position 3 binds action index 2.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(user)
            is ActionViewHolder -> holder.bind(position - 1)
        }
    }

    // The header adds one row to the actions: 4 rows logged out, 11 for a logged-in non-admin user
    // and 12 for an admin.
    override fun getItemCount(): Int = getActionItems().size + 1

    override fun getItemViewType(position: Int): Int =
        if (position == 0) TYPE_HEADER else TYPE_ACTION

    // Builds a fresh list with new lambdas on every call, and it is called for every count and
    // every action-row bind. With no user, only the login, settings and about actions are
    // returned.
    private fun getActionItems(): List<ActionItem> {
        val currentUser = user ?: return listOf(
            ActionItem("去登录") { onLoginClick() },
            ActionItem("设置") {
                itemViewContext?.startActivity(Intent(itemViewContext, SettingsActivity::class.java))
            },
            ActionItem("关于 zhshop") {
                itemViewContext?.startActivity(Intent(itemViewContext, AboutActivity::class.java))
            }
        )
        val items = mutableListOf(
            ActionItem("编辑个人资料") { onEditProfileClick(currentUser) },
            ActionItem("修改密码") { onChangePasswordClick() },
            ActionItem("我的应用 (开发者管理)") {
                itemViewContext?.startActivity(Intent(itemViewContext, MyAppsActivity::class.java))
            }
        )
        // The admin check ignores case and passes if either the AuthUser role or the public
        // profile role is admin. The public profile can therefore grant the entry even when the
        // user's own role is something else.
        val isAdmin = currentUser.role?.equals("admin", true) == true
            || publicProfile?.role?.equals("admin", true) == true
        if (isAdmin) {
            items += ActionItem("📋 版本更新审核 (管理员)") {
                itemViewContext?.startActivity(
                    Intent(itemViewContext, AdminVersionReviewActivity::class.java)
                )
            }
        }
        // These seven actions follow the optional admin entry, so their indexes shift by one for
        // admins.
        items += listOf(
            ActionItem("消息通知") { itemViewContext?.startActivity(Intent(itemViewContext, NotificationActivity::class.java)) },
            ActionItem("我的收藏") { itemViewContext?.startActivity(Intent(itemViewContext, FavoritesActivity::class.java)) },
            ActionItem("上传应用") { itemViewContext?.startActivity(Intent(itemViewContext, UploadAppActivity::class.java)) },
            ActionItem("我的赞助申请") { itemViewContext?.startActivity(Intent(itemViewContext, MySponsorApplicationsActivity::class.java)) },
            ActionItem("设置") {
                itemViewContext?.startActivity(Intent(itemViewContext, SettingsActivity::class.java))
            },
            ActionItem("关于 zhshop") {
                itemViewContext?.startActivity(Intent(itemViewContext, AboutActivity::class.java))
            },
            ActionItem("退出登录") { onLogoutClick() }
        )
        return items
    }

    inner class HeaderViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        private val avatar: ImageView = view.findViewById(R.id.userAvatar)
        private val name: TextView = view.findViewById(R.id.userName)
        private val role: TextView = view.findViewById(R.id.userRole)
        private val email: TextView = view.findViewById(R.id.userEmail)
        private val bio: TextView = view.findViewById(R.id.userBio)
        private val badgesLayout: android.view.View = view.findViewById(R.id.userBadgesLayout)
        private val badgesText: TextView = view.findViewById(R.id.userBadgesText)
        private val statsLayout: android.view.View = view.findViewById(R.id.userStatsLayout)
        private val statApps: TextView = view.findViewById(R.id.statApps)
        private val statPosts: TextView = view.findViewById(R.id.statPosts)
        private val statPoints: TextView = view.findViewById(R.id.statPoints)
        private val statStreak: TextView = view.findViewById(R.id.statStreak)
        private val statReplies: TextView = view.findViewById(R.id.statReplies)

        /**
         * Every branch sets each view's visibility and text explicitly, because a recycled holder
         * would otherwise keep values from its last bind.
         */
        fun bind(user: AuthUser?) {
            // The avatar is hidden at the start of every bind. Only the logged-out branch sets its
            // image.
            avatar.visibility = android.view.View.GONE
            if (user != null) {
                // Blank names and names that look like ids are not shown
                val skipName = { candidate: String? ->
                    candidate.isNullOrBlank()
                        || candidate == user.id
                        || candidate.matches(Regex("^[0-9a-fA-F-]{16,}$"))
                        || candidate.matches(Regex("^\\d{4,}$"))
                }
                val displayName = user.username.takeIf { !skipName(it) }
                    ?: publicProfile?.username?.takeIf { !skipName(it) }
                    ?: user.username?.takeIf { it.isNotBlank() }
                    ?: user.email?.substringBefore('@')?.takeIf { it.isNotBlank() }
                    ?: "未设置用户名"
                name.text = displayName
                // A public role label wins. Otherwise known roles map to fixed labels without
                // regard to case, and any other role uses the user's roleLabel or the raw role. A
                // null role makes roleText null and hides the view.
                val roleText = publicProfile?.roleLabel ?: when (user.role?.lowercase()) {
                    "admin" -> "管理员"
                    "developer" -> "开发者"
                    "user" -> "用户"
                    else -> user.roleLabel ?: user.role
                }
                if (!roleText.isNullOrBlank()) {
                    role.visibility = android.view.View.VISIBLE
                    role.text = roleText
                } else {
                    role.visibility = android.view.View.GONE
                }
                if (!user.email.isNullOrBlank()) {
                    email.visibility = android.view.View.VISIBLE
                    email.text = user.email
                } else {
                    email.visibility = android.view.View.GONE
                }
                bio.text = publicProfile?.bio?.takeIf { it.isNotBlank() }
                    ?: user.bio?.takeIf { it.isNotBlank() }
                    ?: "这个家伙很懒，什么都没有留下"
                // Public badges are used only when that list is non-empty, copied into UserBadge;
                // otherwise the user's own badges apply. A badge with a blank icon gets the
                // default medal in the joined text.
                val badges = publicProfile?.badges?.takeIf { it.isNotEmpty() }
                    ?.map { UserBadge(it.id, it.name, it.icon, it.description) }
                    ?: user.badges
                if (!badges.isNullOrEmpty()) {
                    badgesLayout.visibility = android.view.View.VISIBLE
                    badgesText.text = badges.joinToString(" · ") { badge ->
                        val icon = badge.icon?.takeIf { it.isNotBlank() } ?: "🎖️"
                        "$icon ${badge.name}"
                    }
                } else {
                    badgesLayout.visibility = android.view.View.GONE
                }
                val publicStats = publicProfile?.stats
                val stats = user.stats
                // Public stats take priority over the user's. The header hides the stats block
                // only when both are null.
                if (publicStats != null) {
                    statsLayout.visibility = android.view.View.VISIBLE
                    statApps.text = publicStats.appsPublished.toString()
                    statPosts.text = publicStats.forumPosts.toString()
                    statPoints.text = publicStats.forumPoints.toString()
                    statStreak.text = "${publicStats.checkinStreak}天"
                    statReplies.text = publicStats.replyCount.toString()
                } else if (stats != null) {
                    statsLayout.visibility = android.view.View.VISIBLE
                    statApps.text = stats.appsPublished.toString()
                    statPosts.text = stats.forumPosts.toString()
                    statPoints.text = stats.forumPoints.toString()
                    statStreak.text = "${stats.checkinStreak}天"
                    statReplies.text = stats.replyCount.toString()
                } else {
                    statsLayout.visibility = android.view.View.GONE
                }
                // The header click passes the user captured at this bind, not the adapter's
                // current field.
                itemView.setOnClickListener { onEditProfileClick(user) }
            } else {
                avatar.setImageResource(R.mipmap.ic_launcher_round)
                name.text = "未登录"
                role.visibility = android.view.View.GONE
                email.visibility = android.view.View.GONE
                bio.text = "登录以同步您的收藏与评价"
                badgesLayout.visibility = android.view.View.GONE
                statsLayout.visibility = android.view.View.GONE
                itemView.setOnClickListener { onLoginClick() }
            }
        }
    }

    inner class ActionViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        private val button: Button = view.findViewById(R.id.actionButton)

        /**
         * Saves this row's Context so the action lambdas can start activities. The index check
         * skips binding when the list has fewer entries than the position expects.
         */
        fun bind(index: Int) {
            itemViewContext = itemView.context
            val actions = getActionItems()
            if (index in actions.indices) {
                val item = actions[index]
                button.text = item.title
                button.setOnClickListener { item.onClick() }
            }
        }
    }
}
