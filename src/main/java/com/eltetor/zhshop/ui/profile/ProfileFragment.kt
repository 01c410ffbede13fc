/*
 * Shows the signed-in user's profile. onViewCreated leaves at once for a logged-out user;
 * otherwise it wires the buttons and calls loadProfile. loadProfile asks AuthManager for the
 * current user, parses the JSON into a UserProfile and binds it, or falls back to cached name and
 * email. The edit, password and logout dialogs call AuthManager asynchronously and post results
 * back to the UI thread, and a successful edit reloads the profile. The binding is shared state:
 * it is set in onCreateView and cleared in onDestroyView, so callbacks check _binding or isAdded
 * before touching views.
 */
package com.eltetor.zhshop.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.UserBadge
import com.eltetor.zhshop.data.model.UserProfile
import com.eltetor.zhshop.data.model.UserStats
import com.eltetor.zhshop.databinding.FragmentProfileBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.ZHDialog
import com.eltetor.zhshop.util.AuthManager
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.SystemBarInsets
import org.json.JSONObject

/**
 * 个人中心Fragment
 * 展示用户信息、论坛活跃度。
 * 支持退出登录、编辑资料、修改密码。
 */
class ProfileFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentProfileBinding? = null
    /**
     * Throws once the view is destroyed, so asynchronous callbacks test _binding before reaching
     * this accessor.
     */
    private val binding get() = _binding!!
    /**
     * Assigned at the start of onViewCreated; the click listeners and loadProfile rely on it being
     * set there.
     */
    private lateinit var auth: AuthManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 未登录时直接返回上一页
        auth = AuthManager.getInstance(requireContext())
        // Returns before any listener or request is set up, so nothing else runs for a logged-out
        // user.
        if (!auth.isLoggedIn) {
            findNavController().navigateUp()
            return
        }

        // 返回按钮
        binding.btnBack.setOnClickListener {
            findNavController().navigateUp()
        }
        // Edge-to-Edge：顶部按钮下沉避开状态栏
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        // 操作按钮
        setupActions()

        loadProfile()

        // 级联入场
        ZHAnimator.cascade(binding.llProfileContainer, requireContext())
    }

    private fun setupActions() {
        binding.btnEditProfile.setOnClickListener { showEditProfileDialog() }
        binding.btnChangePassword.setOnClickListener { showChangePasswordDialog() }
        binding.btnLogout.setOnClickListener { showLogoutConfirm() }
    }

    private fun loadProfile() {
        binding.progressBar.visibility = View.VISIBLE
        // The callback thread is not assumed, so the result is posted to the UI thread; if the
        // activity is already gone, the result is dropped.
        auth.getMe { result ->
            activity?.runOnUiThread {
                // The view can be destroyed while the request is in flight; stop before the
                // binding accessor would throw.
                if (_binding == null) return@runOnUiThread
                binding.progressBar.visibility = View.GONE
                result.onSuccess { json: JSONObject ->
                    bindProfile(parseProfile(json))
                }
                // Both handlers are attached, but only the one matching the Result's state runs.
                result.onFailure { e ->
                    DialogHelper.toastError(requireContext(), "加载用户信息失败: ${e.message}")
                    // 降级：本地缓存的基础信息
                    bindLocalCache()
                }
            }
        }
    }

    /**
     * Missing numbers default to 0, missing strings to "", and role to "user". For example,
     * {"stats":{"forum_points":12}} yields UserStats(12, 0, 0). With no "stats" key, stats is null
     * and the stats panel is left untouched. Each badges element must be an object, because
     * getJSONObject throws otherwise.
     */
    private fun parseProfile(json: JSONObject): UserProfile {
        // 解析论坛统计信息（可选）
        val stats = if (json.has("stats")) {
            json.getJSONObject("stats").let {
                UserStats(
                    forumPoints   = it.optInt("forum_points", 0),
                    checkinStreak = it.optInt("checkin_streak", 0),
                    replyCount    = it.optInt("reply_count", 0)
                )
            }
        } else null

        val badges = if (json.has("badges")) {
            val arr = json.getJSONArray("badges")
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(UserBadge(
                        id          = o.optString("id", ""),
                        name        = o.optString("name", ""),
                        icon        = o.optString("icon", ""),
                        description = o.optString("description", "")
                    ))
                }
            }
        } else emptyList()

        return UserProfile(
            id        = json.optString("id", ""),
            email     = json.optString("email", ""),
            username  = json.optString("username", ""),
            avatarUrl = json.optString("avatar_url", null),
            bio       = json.optString("bio", null),
            role      = json.optString("role", "user"),
            createdAt = json.optString("created_at", null),
            stats     = stats,
            badges    = badges
        )
    }

    private fun bindProfile(profile: com.eltetor.zhshop.data.model.UserProfile) {
        // 基础信息
        binding.tvUsername.text = profile.username.ifEmpty { "未设置" }
        binding.tvEmail.text    = profile.email
        // Any role other than the two listed, including "" and "user", is shown as a regular user.
        binding.tvRole.text = when (profile.role) {
            "admin"     -> "管理员"
            "moderator" -> "版主"
            else        -> "用户"
        }

        // 个人签名
        if (!profile.bio.isNullOrEmpty()) {
            binding.tvBio.text = profile.bio
            binding.tvBio.visibility = View.VISIBLE
        }

        // 论坛使用统计
        profile.stats?.let { stats ->
            binding.llStats.visibility = View.VISIBLE
            binding.tvForumPoints.text   = stats.forumPoints.toString()
            binding.tvCheckinStreak.text = stats.checkinStreak.toString()
            binding.tvReplyCount.text    = stats.replyCount.toString()
        }

        // 徽章
        if (profile.badges.isNotEmpty()) {
            binding.llBadges.visibility = View.VISIBLE
            bindBadges(profile.badges)
        }

        // 注册时间
        if (!profile.createdAt.isNullOrEmpty()) {
            // Keeps the text before the first "T", so an ISO-8601 timestamp shows only its date
            // part; a value without "T" is shown whole.
            binding.tvCreatedAt.text = "注册于 ${profile.createdAt.substringBefore("T")}"
            binding.tvCreatedAt.visibility = View.VISIBLE
        }
    }

    /**
     * Used only when getMe fails, and fills just name and email; a null cached email shows the
     * page title text instead.
     */
    private fun bindLocalCache() {
        binding.tvUsername.text = auth.username
        binding.tvEmail.text    = auth.email ?: "个人中心"
    }

    private fun bindBadges(badges: List<UserBadge>) {
        // Clears the list first, so a reload after editing the profile does not duplicate chips.
        binding.llBadgeList.removeAllViews()
        val ctx = requireContext()
        // Scale factor from dp to px: on density 2.0, 12 dp padding becomes 24 px.
        val dp = resources.displayMetrics.density

        badges.forEach { badge ->
            val ll = LinearLayout(ctx)
            ll.orientation = LinearLayout.HORIZONTAL
            ll.setPadding((12 * dp).toInt(), (6 * dp).toInt(), (12 * dp).toInt(), (6 * dp).toInt())
            ll.setBackgroundResource(R.drawable.bg_tag_dark)
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // A right margin only, so each chip is spaced from the next one in the row.
            lp.setMargins(0, 0, (8 * dp).toInt(), 0)
            ll.layoutParams = lp

            val icon = android.widget.TextView(ctx)
            icon.text = badge.icon
            icon.textSize = 14f

            val name = android.widget.TextView(ctx)
            name.text = badge.name
            name.setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.text_secondary))
            name.textSize = 12f
            val nameLp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins((4 * dp).toInt(), 0, 0, 0) }
            name.layoutParams = nameLp

            ll.addView(icon)
            ll.addView(name)
            binding.llBadgeList.addView(ll)
        }
    }

    // ==================== 编辑资料 ====================

    private fun showEditProfileDialog() {
        // Inflated with no parent, because the dialog supplies the container through setView.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edit_profile, null)
        val etUsername    = dialogView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.et_username)
        val etBio         = dialogView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.et_bio)

        // 填充当前值（如果存在）
        etUsername.setText(auth.username)

        MaterialAlertDialogBuilder(requireContext(), R.style.Theme_zhshop_Dialog)
            .setTitle("编辑资料")
            .setView(dialogView)
            .setPositiveButton("保存") { _, _ ->
                val newUsername = etUsername.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                val newBio      = etBio.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }

                auth.updateProfile(newUsername, bio = newBio) { result ->
                    activity?.runOnUiThread {
                        result.onSuccess {
                            DialogHelper.toastSuccess(requireContext(), "资料已更新")
                            // Reloads from the server only if the view still exists, which
                            // refreshes every section including badges.
                            if (_binding != null) loadProfile()
                        }
                        result.onFailure { e ->
                            DialogHelper.toastError(requireContext(), "更新失败: ${e.message}")
                        }
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ==================== 修改密码 ====================

    private fun showChangePasswordDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_change_password, null)
        val etNewPassword = dialogView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.et_new_password)

        MaterialAlertDialogBuilder(requireContext(), R.style.Theme_zhshop_Dialog)
            .setTitle("修改密码")
            .setView(dialogView)
            .setPositiveButton("确认修改") { _, _ ->
                val newPwd = etNewPassword.text?.toString()?.trim() ?: ""
                // Length is checked after trimming, so "  abc  " counts as 3 characters and is
                // rejected. Returning from the lambda skips the request, but the dialog still
                // closes.
                if (newPwd.length < 6) {
                    DialogHelper.toastWarn(requireContext(), "密码至少6位")
                    return@setPositiveButton
                }
                auth.changePassword(newPwd) { result ->
                    activity?.runOnUiThread {
                        // The success message comes from changePassword and is shown unchanged.
                        result.onSuccess { msg ->
                            DialogHelper.toastSuccess(requireContext(), msg)
                        }
                        result.onFailure { e ->
                            DialogHelper.toastError(requireContext(), "修改失败: ${e.message}")
                        }
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ==================== 退出登录 ====================

    private fun showLogoutConfirm() {
        ZHDialog.showConfirm(
            requireActivity(),
            title = "退出登录",
            message = "确定要退出当前账号吗？",
            confirmText = "退出",
            onConfirm = {
                auth.logout {
                    activity?.runOnUiThread {
                        // 异步回调可能晚于 Fragment 分离
                        if (!isAdded) return@runOnUiThread
                        DialogHelper.toastSuccess(requireContext(), "已退出登录")
                        // runCatching absorbs any exception from finding the NavController or
                        // navigating up.
                        runCatching { findNavController().navigateUp() }
                    }
                }
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view tree; pending callbacks then see null and skip
        // their view updates.
        _binding = null
    }
}
