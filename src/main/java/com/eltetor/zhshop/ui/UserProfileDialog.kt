/*
 * Shows a user's public profile in a bottom-anchored dialog and lets the viewer start a private
 * chat, follow or unfollow, or browse that user's apps. Building the dialog inflates the layout,
 * binds its views, fills them with placeholder text and wires the three buttons. Calling show()
 * opens the dialog and starts one profile request. The result, or a profile built from the
 * constructor arguments if the request fails, is passed to renderProfile, which stores it in
 * profile and sets isFollowing. The button handlers then read those two fields, falling back to
 * initialUsername until a profile has arrived.
 */
package com.eltetor.zhshop.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.eltetor.zhshop.AppListActivity
import com.eltetor.zhshop.ChatDetailActivity
import com.eltetor.zhshop.LoginActivity
import com.eltetor.zhshop.R
import com.eltetor.zhshop.SearchActivity
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ChatApi
import com.eltetor.zhshop.api.SocialApi
import com.eltetor.zhshop.model.UserBadge
import com.eltetor.zhshop.model.UserPublicProfile
import com.eltetor.zhshop.widget.ExpressiveMotion

/**
 * userId is the account every request targets; initialUsername and initialAvatarUrl only seed the
 * view until, or instead of, the fetched profile.
 */
class UserProfileDialog(
    private val context: Context,
    private val userId: String,
    private val initialUsername: String? = null,
    private val initialAvatarUrl: String? = null
) {

    /**
     * Entry point for callers whose user ID or name may be missing or blank.
     */
    companion object {
        /**
         * 快捷启动 UserProfileDialog（用户ID或用户名为空、空白时进行兜底）
         */
        fun show(context: Context, userId: String?, initialUsername: String? = null, initialAvatarUrl: String? = null) {
            // The ID is chosen in order: userId, then initialUsername, then a generated "user_"
            // key. For example, a clock reading ending in 1234567 gives 1234567 % 10000 = 4567, so
            // the key is "user_4567".
            val finalUserId = when {
                !userId.isNullOrBlank() -> userId
                !initialUsername.isNullOrBlank() -> initialUsername
                else -> "user_" + (System.currentTimeMillis() % 10000L)
            }
            // The display name prefers initialUsername and falls back to the raw userId argument,
            // which may itself be null.
            UserProfileDialog(context, finalUserId, initialUsername ?: userId, initialAvatarUrl).show()
        }
    }

    /**
     * One Dialog per instance, so each profile view needs a new UserProfileDialog.
     */
    private val dialog = Dialog(context)
    private val authManager = AuthManager(context)
    /**
     * Every API callback is re-posted through this handler, so views are only touched on the main
     * thread, whichever thread the callback arrives on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the last fetched or fallback profile, and stays null until fetchProfile's callback
     * runs.
     */
    private var profile: UserPublicProfile? = null
    /**
     * Tracks the follow relation shown on btnFollow. It is set from the profile and changed only
     * after a follow or unfollow request succeeds.
     */
    private var isFollowing = false

    /**
     * Assigned in bindViews during init, so they are ready before any handler or render call reads
     * them.
     */
    private lateinit var avatarView: ImageView
    private lateinit var nameView: TextView
    private lateinit var roleView: TextView
    private lateinit var bioView: TextView
    private lateinit var joinedView: TextView
    private lateinit var progressBar: ProgressBar
    
    private lateinit var statAppsPublished: TextView
    private lateinit var statForumPosts: TextView
    private lateinit var statForumPoints: TextView
    private lateinit var statCheckinStreak: TextView
    private lateinit var statReplyCount: TextView
    
    private lateinit var badgesSection: LinearLayout
    private lateinit var badgesContainer: LinearLayout
    
    private lateinit var btnChat: TextView
    private lateinit var btnFollow: TextView
    private lateinit var btnViewApps: TextView

    /**
     * The inflated view has no parent, so the dialog's window layout set below decides its width
     * and position.
     */
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_user_public_profile, null)
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        
        // A transparent background lets the layout's own shape show, and full width with BOTTOM
        // gravity pins the dialog to the screen edge.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            attributes?.windowAnimations = android.R.style.Animation_Dialog
        }

        // Views must be bound before setupActions, because the click wiring refers to the button
        // fields.
        bindViews(view)
        setupActions()
    }

    /**
     * Besides finding views, this pre-fills them so the dialog is never empty while the request
     * runs.
     */
    private fun bindViews(view: View) {
        avatarView = view.findViewById(R.id.dialogUserAvatar)
        nameView = view.findViewById(R.id.dialogUserName)
        roleView = view.findViewById(R.id.dialogUserRole)
        bioView = view.findViewById(R.id.dialogUserBio)
        joinedView = view.findViewById(R.id.dialogUserJoined)
        progressBar = view.findViewById(R.id.dialogProfileProgress)

        statAppsPublished = view.findViewById(R.id.statAppsPublished)
        statForumPosts = view.findViewById(R.id.statForumPosts)
        statForumPoints = view.findViewById(R.id.statForumPoints)
        statCheckinStreak = view.findViewById(R.id.statCheckinStreak)
        statReplyCount = view.findViewById(R.id.statReplyCount)

        badgesSection = view.findViewById(R.id.dialogBadgesSection)
        badgesContainer = view.findViewById(R.id.dialogBadgesContainer)

        btnChat = view.findViewById(R.id.dialogBtnChat)
        btnFollow = view.findViewById(R.id.dialogBtnFollow)
        btnViewApps = view.findViewById(R.id.dialogBtnViewApps)

        // 初步渲染传入的初始静态占位数据
        val displayUsername = initialUsername ?: "用户档案"
        nameView.text = displayUsername
        roleView.text = "用户"
        roleView.visibility = View.VISIBLE
        bioView.text = "这个人很懒，暂未填写个性签名"

        // The avatar is loaded only for a non-blank URL; otherwise the layout's own image stays
        // until renderProfile runs.
        if (initialAvatarUrl != null && initialAvatarUrl.isNotBlank()) {
            Glide.with(context)
                .load(initialAvatarUrl)
                .placeholder(R.mipmap.ic_launcher_round)
                .error(R.mipmap.ic_launcher_round)
                .circleCrop()
                .into(avatarView)
        }
    }

    /**
     * Every action checks login and self-targeting itself, because the buttons stay visible until
     * renderProfile hides them.
     */
    private fun setupActions() {
        // 发送私信按钮
        ExpressiveMotion.applyExpressiveSpring(btnChat) {
            // A logged-out user is sent to LoginActivity and the dialog closes instead of issuing
            // a request.
            if (!authManager.isLoggedIn()) {
                Toast.makeText(context, "请先登录后再发送私信", Toast.LENGTH_SHORT).show()
                context.startActivity(Intent(context, LoginActivity::class.java))
                dialog.dismiss()
                return@applyExpressiveSpring
            }

            val currentUser = authManager.getCachedUser()
            // If there is no cached user, this comparison is null == userId and is false, so the
            // request goes ahead.
            if (currentUser?.id == userId) {
                Toast.makeText(context, "不能和自己发起私聊", Toast.LENGTH_SHORT).show()
                return@applyExpressiveSpring
            }

            // 显示发起中状态
            btnChat.text = "发起中..."

            // Before the profile loads, the chat title sent with the request comes from
            // initialUsername alone.
            val targetUsername = profile?.username ?: initialUsername
            // On either outcome the button label is restored first, and the dialog closes only
            // after a successful open.
            ChatApi.getOrCreateDirectConversation(context, userId, targetUsername) { res ->
                mainHandler.post {
                    btnChat.text = "💬 发私信"
                    res.onSuccess { conv ->
                        // 成功定位会话，进入聊天详情
                        val intent = Intent(context, ChatDetailActivity::class.java).apply {
                            putExtra("EXTRA_CONV_ID", conv.id)
                            // The title falls back through the fetched name, the initial name, the
                            // server's conversation name, then a fixed label.
                            val chatTitle = profile?.username ?: initialUsername ?: conv.name ?: "私聊"
                            putExtra("EXTRA_CONV_NAME", chatTitle)
                        }
                        context.startActivity(intent)
                        dialog.dismiss()
                    }
                    res.onFailure { err ->
                        Toast.makeText(context, "发起私聊失败: ${err.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // 关注 / 取关按钮
        ExpressiveMotion.applyExpressiveSpring(btnFollow) {
            // This uses the same login and self checks as the chat button, with its own messages.
            if (!authManager.isLoggedIn()) {
                Toast.makeText(context, "请先登录后再进行关注", Toast.LENGTH_SHORT).show()
                context.startActivity(Intent(context, LoginActivity::class.java))
                dialog.dismiss()
                return@applyExpressiveSpring
            }

            val currentUser = authManager.getCachedUser()
            if (currentUser?.id == userId) {
                Toast.makeText(context, "不能关注自己", Toast.LENGTH_SHORT).show()
                return@applyExpressiveSpring
            }

            // 显示请求中状态
            btnFollow.text = if (!isFollowing) "关注中..." else "取消中..."

            // The branch depends on isFollowing at tap time, so a tap before the profile loads
            // always tries to follow.
            if (!isFollowing) {
                // 关注请求
                SocialApi.followUser(context, userId) { res ->
                    mainHandler.post {
                        res.onSuccess {
                            // The flag is set only after the server accepts, so the button never
                            // shows a state the server has not confirmed.
                            isFollowing = true
                            updateFollowButtonState()
                            Toast.makeText(context, "已关注", Toast.LENGTH_SHORT).show()
                        }
                        // On failure isFollowing is unchanged, and repainting puts back the label
                        // that was replaced by the in-progress text.
                        res.onFailure { err ->
                            updateFollowButtonState()
                            Toast.makeText(context, "关注失败: ${err.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                // 取消关注请求
                SocialApi.unfollowUser(context, userId) { res ->
                    mainHandler.post {
                        res.onSuccess {
                            isFollowing = false
                            updateFollowButtonState()
                            Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show()
                        }
                        res.onFailure { err ->
                            updateFollowButtonState()
                            Toast.makeText(context, "取消关注失败: ${err.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        // 查看 Ta 的应用
        ExpressiveMotion.applyExpressiveSpring(btnViewApps) {
            // A non-blank name opens a search for that name; otherwise the full app list opens.
            val targetUsername = profile?.username ?: initialUsername
            if (!targetUsername.isNullOrBlank()) {
                // 如果有用户名，跳转至搜索页面搜索该开发者名称
                val intent = Intent(context, SearchActivity::class.java).apply {
                    putExtra("EXTRA_INITIAL_QUERY", targetUsername)
                }
                context.startActivity(intent)
                dialog.dismiss()
            } else {
                // 默认跳转全量列表
                val intent = Intent(context, AppListActivity::class.java)
                context.startActivity(intent)
                dialog.dismiss()
            }
        }
    }

    /**
     * This is the only place that paints btnFollow from isFollowing, so both follow paths and
     * renderProfile go through it.
     */
    private fun updateFollowButtonState() {
        if (isFollowing) {
            btnFollow.text = "✓ 已关注"
            btnFollow.setBackgroundResource(R.drawable.bg_header_action)
            btnFollow.setTextColor(context.getColor(R.color.primary))
        } else {
            btnFollow.text = "+ 关注"
            btnFollow.setBackgroundResource(R.drawable.bg_tab_selected)
            btnFollow.setTextColor(context.getColor(R.color.black))
        }
    }

    /**
     * Fetching after show() means the placeholder content is already on screen while the request
     * runs.
     */
    fun show() {
        dialog.show()
        fetchProfile()
    }

    /**
     * Each call makes a new request, and whichever callback arrives last sets profile.
     */
    private fun fetchProfile() {
        progressBar.visibility = View.VISIBLE

        SocialApi.getUserPublicProfile(context, userId) { res ->
            mainHandler.post {
                progressBar.visibility = View.GONE
                res.onSuccess { p ->
                    profile = p
                    renderProfile(p)
                }
                // Any failure falls back to a local profile, so the dialog always ends up rendered
                // and never shows an error state.
                res.onFailure {
                    // 请求失败降级：采用传入的初始数据构建 Profile
                    val fallbackName = initialUsername
                        ?.takeIf { it.isNotBlank() }
                        ?: userId
                    // Fields not given here take the model's defaults, which drive the stats,
                    // badges and follow state of the fallback render.
                    val mockP = UserPublicProfile(
                        id = userId,
                        username = fallbackName,
                        avatarUrl = initialAvatarUrl,
                        bio = "这个人很懒，暂未填写个性签名",
                        roleLabel = "用户",
                        role = "user"
                    )
                    profile = mockP
                    renderProfile(mockP)
                }
            }
        }
    }

    private fun renderProfile(p: UserPublicProfile) {
        // 1. 名称渲染 (Intelligently avoid showing pure UUID)
        val resolvedUsername = if (p.username.isNotBlank() && p.username != userId) {
            // Names made of 16 or more hex digits or hyphens count as raw IDs. "deadbeefdeadbeef"
            // matches, but "alice" does not, so an ID-like name gives way to initialUsername when
            // one is given.
            val isUuidPattern = p.username.matches(Regex("^[0-9a-fA-F-]{16,}$"))
            if (isUuidPattern) {
                initialUsername?.takeIf { it.isNotBlank() } ?: p.username.ifBlank { "用户" }
            } else {
                p.username.ifBlank { "用户" }
            }
        } else {
            // This branch is reached when the server name is blank or equals userId, as in a
            // fallback profile with no initial name.
            initialUsername?.takeIf { it.isNotBlank() } ?: p.username.ifBlank { "用户" }
        }
        nameView.text = resolvedUsername

        // 2. 头像渲染 (Priority: p.avatarUrl -> initialAvatarUrl -> default mipmap)
        val loadUrl = p.avatarUrl?.takeIf { it.isNotBlank() } ?: initialAvatarUrl
        // A null loadUrl still goes through Glide and ends on the launcher-icon error drawable,
        // which also clears any earlier image.
        Glide.with(context)
            .load(loadUrl)
            .placeholder(R.mipmap.ic_launcher_round)
            .error(R.mipmap.ic_launcher_round)
            .circleCrop()
            .into(avatarView)

        // 3. 角色渲染
        val roleDisplay = p.roleLabel ?: when (p.role?.lowercase()) {
            "admin" -> "管理员"
            "developer" -> "开发者"
            else -> "用户"
        }
        // roleLabel wins over role. Otherwise role is matched case-insensitively, so "ADMIN" shows
        // 管理员, and a null or unknown role shows 用户.
        roleView.text = roleDisplay
        roleView.visibility = View.VISIBLE

        // 4. 个性签名渲染
        bioView.text = if (p.bio.isNullOrBlank()) {
            "这个人很懒，暂未填写个性签名"
        } else {
            p.bio
        }

        // 5. 加入日期渲染
        val joined = p.joinedAt ?: p.createdAt
        // joinedAt is preferred over createdAt, and the row is hidden when neither has text.
        if (!joined.isNullOrBlank()) {
            // split always returns at least one element, so this keeps the text before the first
            // "T", or the whole string when there is no "T".
            val datePart = joined.split("T").firstOrNull() ?: joined
            joinedView.text = "加入于 $datePart"
            joinedView.visibility = View.VISIBLE
        } else {
            joinedView.visibility = View.GONE
        }

        // 6. 数字指标 Stats 渲染
        val stats = p.stats
        // Each missing stat, or a missing stats object, shows as 0.
        statAppsPublished.text = (stats?.appsPublished ?: 0).toString()
        statForumPosts.text = (stats?.forumPosts ?: 0).toString()
        statForumPoints.text = (stats?.forumPoints ?: 0).toString()
        // The streak gets a day suffix, so a missing value reads "0 天".
        statCheckinStreak.text = "${stats?.checkinStreak ?: 0} 天"
        statReplyCount.text = (stats?.replyCount ?: 0).toString()

        // 7. 关注状态渲染
        isFollowing = p.isFollowing
        // The server's follow flag replaces any local value, so a reload undoes a change made only
        // on screen.
        updateFollowButtonState()

        // 如果是查看自己的资料，禁止关注与私信
        val currentUser = authManager.getCachedUser()
        // Either check is enough: a matching cached ID or the server's isSelf flag hides chat and
        // follow. The buttons are only ever hidden here, never shown again.
        if (currentUser?.id == p.id || p.isSelf) {
            btnChat.visibility = View.GONE
            btnFollow.visibility = View.GONE
        }

        // 8. 装饰徽章墙渲染
        renderBadges(p.badges)
    }

    /**
     * The container is rebuilt from scratch on each call, so rendering twice does not duplicate
     * badges.
     */
    private fun renderBadges(badges: List<UserBadge>) {
        badgesContainer.removeAllViews()
        if (badges.isEmpty()) {
            badgesSection.visibility = View.GONE
            return
        }

        badgesSection.visibility = View.VISIBLE
        // Padding and margins are given in dp and converted with the screen density. At a density
        // of 2.75, 10 dp becomes 27.5, which toInt truncates to 27 px.
        val density = context.resources.displayMetrics.density

        for (badge in badges) {
            val badgeLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_glow_badge)
                setPadding((10 * density).toInt(), (6 * density).toInt(), (10 * density).toInt(), (6 * density).toInt())
                
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, (3 * density).toInt(), 0, (3 * density).toInt())
                }
                layoutParams = lp
            }

            // 勋章图标
            val iconView = TextView(context).apply {
                // A missing or blank icon falls back to a medal emoji for display.
                text = badge.icon?.takeIf { it.isNotBlank() } ?: "🏅"
                textSize = 14f
                setPadding(0, 0, (8 * density).toInt(), 0)
            }

            // 勋章说明
            val textLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // A width of 0 with weight 1 lets the text column take all the row width left
                // after the icon.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            val badgeName = TextView(context).apply {
                text = badge.name
                setTextColor(context.getColor(R.color.text_primary))
                textSize = 11.5f
                // Fake bold draws a heavier stroke without needing a bold font file.
                paint.isFakeBoldText = true
            }

            val badgeDesc = TextView(context).apply {
                text = badge.description ?: "专属荣誉勋章"
                setTextColor(context.getColor(R.color.text_secondary))
                textSize = 9.5f
            }

            textLayout.addView(badgeName)
            textLayout.addView(badgeDesc)

            badgeLayout.addView(iconView)
            badgeLayout.addView(textLayout)

            badgeLayout.setOnClickListener {
                // The toast uses the raw icon value, not the emoji fallback used in the row, but
                // the same default description.
                val txt = "${badge.icon} ${badge.name}: ${badge.description ?: "专属荣誉勋章"}"
                Toast.makeText(context, txt, Toast.LENGTH_SHORT).show()
            }

            // Rows are added in list order, so the badge order follows the profile's badges list.
            badgesContainer.addView(badgeLayout)
        }
    }
}
