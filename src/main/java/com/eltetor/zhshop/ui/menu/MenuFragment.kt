/*
 * Builds a menu screen of eleven rows, each given an emoji icon, a title and a subtitle, and wired
 * to navigate to another destination. onCreateView inflates the view binding. onViewCreated then
 * fills the rows, rewrites the login row with the signed-in user's details, hooks up the back
 * button, applies the status bar inset and starts a cascade animation over the row container. The
 * binding exists only between onCreateView and onDestroyView. Four rows (profile, notifications,
 * friends, community) check login state when clicked and send signed-out users to the login
 * destination instead.
 */
package com.eltetor.zhshop.ui.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.eltetor.zhshop.R
import com.eltetor.zhshop.databinding.FragmentMenuBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.AuthManager
import com.eltetor.zhshop.util.SystemBarInsets

/**
 * 功能界面 Fragment
 */
class MenuFragment : Fragment() {

    /**
     * This is nulled in onDestroyView so the fragment, which can outlive its view on the back
     * stack, stops holding the destroyed view hierarchy.
     */
    private var _binding: FragmentMenuBinding? = null
    /**
     * The non-null accessor throws if read before onCreateView or after onDestroyView, so every
     * click handler below depends on running only while the view exists.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        _binding = FragmentMenuBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: setupMenuOptions writes default text into the login row and
        // updateUserInfo then overwrites it, so swapping these would show a signed-in user the
        // signed-out text.
        setupMenuOptions()
        updateUserInfo()

        binding.btnBack.setOnClickListener {
            findNavController().navigateUp()
        }

        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)
        
        // 应用阶梯式浮现动画
        ZHAnimator.cascade(binding.llMenuContainer, requireContext())
    }

    private fun setupMenuOptions() {
        // 交流社区
        binding.itemForum.apply {
            tvIcon.text = "💬"
            tvTitle.text = "交流社区"
            tvSubtitle.text = "发现有趣的应用与话题"
            root.setOnClickListener {
                // This row and several others navigate by destination id, while the profile,
                // notification, friend, community and download rows use action ids.
                findNavController().navigate(R.id.forumBoardsFragment)
            }
        }

        // 个人中心
        binding.itemLogin.apply {
            tvIcon.text = "👤"
            tvTitle.text = "个人中心"
            // This placeholder is replaced straight away by updateUserInfo, which sets the same
            // text when signed out.
            tvSubtitle.text = "点击登录以同步数据"
            root.setOnClickListener {
                val context = requireContext()
                // Login state is read at click time rather than at setup, so signing in or out
                // after the screen is shown still picks the right target.
                if (com.eltetor.zhshop.util.AuthManager.getInstance(context).isLoggedIn) {
                    findNavController().navigate(R.id.action_menuFragment_to_profileFragment)
                } else {
                    findNavController().navigate(R.id.loginFragment)
                }
            }
        }

        // 应用清单
        binding.itemLists.apply {
            tvIcon.text = "📜"
            tvTitle.text = "应用清单"
            tvSubtitle.text = "极客们分享的精选集合"
            root.setOnClickListener {
                findNavController().navigate(R.id.appListsFragment)
            }
        }

        // 拒绝广场
        binding.itemRejected.apply {
            tvIcon.text = "🚫"
            tvTitle.text = "拒绝广场"
            tvSubtitle.text = "看看哪些应用未能入驻"
            root.setOnClickListener {
                findNavController().navigate(R.id.rejectedAppsFragment)
            }
        }

        // 通知中心
        binding.itemNotification.apply {
            tvIcon.text = "🔔"
            tvTitle.text = "通知中心"
            tvSubtitle.text = "查看系统、聊天与好友通知"
            root.setOnClickListener {
                val context = requireContext()
                if (com.eltetor.zhshop.util.AuthManager.getInstance(context).isLoggedIn) {
                    findNavController().navigate(R.id.action_menuFragment_to_notificationListFragment)
                } else {
                    findNavController().navigate(R.id.loginFragment)
                }
            }
        }

        // 好友管理
        binding.itemFriend.apply {
            tvIcon.text = "👥"
            tvTitle.text = "好友"
            tvSubtitle.text = "管理好友与在线状态"
            root.setOnClickListener {
                val context = requireContext()
                if (com.eltetor.zhshop.util.AuthManager.getInstance(context).isLoggedIn) {
                    findNavController().navigate(R.id.action_menuFragment_to_friendListFragment)
                } else {
                    findNavController().navigate(R.id.loginFragment)
                }
            }
        }

        // 社区
        binding.itemCommunity.apply {
            tvIcon.text = "🌐"
            tvTitle.text = "社区"
            tvSubtitle.text = "用户广场、动态流与收藏夹"
            root.setOnClickListener {
                val context = requireContext()
                if (com.eltetor.zhshop.util.AuthManager.getInstance(context).isLoggedIn) {
                    findNavController().navigate(R.id.action_menuFragment_to_communityFragment)
                } else {
                    findNavController().navigate(R.id.loginFragment)
                }
            }
        }

        // 发布应用
        binding.itemUpload.apply {
            tvIcon.text = "📤"
            tvTitle.text = "发布应用"
            tvSubtitle.text = "分享你的作品到 ZHShop"
            root.setOnClickListener { 
                findNavController().navigate(R.id.uploadAppFragment)
            }
        }

        // 下载管理
        binding.itemDownloads.apply {
            tvIcon.text = "📥"
            tvTitle.text = "下载管理"
            tvSubtitle.text = "查看与控制应用下载任务"
            root.setOnClickListener {
                findNavController().navigate(R.id.action_menuFragment_to_downloadManagementFragment)
            }
        }

        // 设置
        binding.itemSettings.apply {
            tvIcon.text = "⚙️"
            tvTitle.text = "偏好设置"
            tvSubtitle.text = "动画、网络与实验室功能"
            root.setOnClickListener {
                findNavController().navigate(R.id.settingsFragment)
            }
        }

        // 关于
        binding.itemAbout.apply {
            tvIcon.text = "ℹ️"
            tvTitle.text = "关于 ZHShop"
            tvSubtitle.text = "版本信息与开发团队"
            root.setOnClickListener {
                findNavController().navigate(R.id.aboutFragment)
            }
        }
    }

    /**
     * This runs only from onViewCreated, so the login row refreshes whenever the view is
     * recreated, for example when returning from the login screen.
     */
    private fun updateUserInfo() {
        val auth = com.eltetor.zhshop.util.AuthManager.getInstance(requireContext())
        if (auth.isLoggedIn) {
            binding.itemLogin.tvTitle.text = auth.username
            // A missing email falls back to the row's label, so a user named user1 with no email
            // shows title user1 and subtitle 个人中心.
            binding.itemLogin.tvSubtitle.text = auth.email ?: "个人中心"
        } else {
            binding.itemLogin.tvTitle.text = "个人中心"
            binding.itemLogin.tvSubtitle.text = "点击登录以同步数据"
        }
    }

override fun onDestroyView() {
        super.onDestroyView()
        // This releases the binding to match the lifecycle rule on the backing field. It comes
        // after super so the view is fully torn down first.
        _binding = null
    }
}
