/*
 * Shows the signed-in user's notifications in a list filtered by one of three tabs, and lets the
 * user refresh, mark one or all as read, and delete items. Tab switches, pull-to-refresh, realtime
 * pushes and successful edits all end in loadNotifications, which fetches for the current tab and
 * rebuilds the list, spinner and empty text. The shared state is currentTab: switchTab sets it
 * before reloading, and each load compares it with the tab it started for. Coroutines run on the
 * view lifecycle scope, and the realtime callback checks _binding itself, because the binding only
 * exists between onCreateView and onDestroyView.
 */
package com.eltetor.zhshop.ui.notification

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetor.zhshop.data.model.Notification
import com.eltetor.zhshop.data.model.NotificationUpdateRequest
import com.eltetor.zhshop.data.realtime.RealtimeManager
import com.eltetor.zhshop.data.repository.NotificationRepository
import com.eltetor.zhshop.databinding.FragmentNotificationListBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.AuthManager
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.launch

class NotificationListFragment : Fragment() {

    private var _binding: FragmentNotificationListBinding? = null
    /**
     * Non-null accessor that throws if used before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: NotificationAdapter
    private lateinit var authManager: AuthManager
    /**
     * Any value other than the three tab names loads the unfiltered list and highlights no tab.
     */
    private var currentTab = "all" // all / unread / archived

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNotificationListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before loadNotifications, which this method calls further down.
        authManager = AuthManager.getInstance(requireContext())

        binding.btnBack.setOnClickListener { findNavController().navigateUp() }
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        // Each callback calls the repository and, when something changed, reloads the whole list
        // instead of editing rows locally.
        adapter = NotificationAdapter(
            onClick = { notification -> onNotificationClick(notification) },
            onDelete = { notification -> deleteNotification(notification) }
        )

        binding.rvNotifications.layoutManager = LinearLayoutManager(requireContext())
        binding.rvNotifications.adapter = adapter

        binding.srlRefresh.setColorSchemeColors(0xFFFF6B6B.toInt(), 0xFFE84545.toInt())
        // The refresh spinner stays until loadNotifications clears isRefreshing in its success or
        // failure branch.
        binding.srlRefresh.setOnRefreshListener { loadNotifications() }

        binding.tabAll.setOnClickListener { switchTab("all") }
        binding.tabUnread.setOnClickListener { switchTab("unread") }
        binding.tabArchived.setOnClickListener { switchTab("archived") }

        binding.btnMarkAllRead.setOnClickListener { markAllRead() }

        ZHAnimator.cascade(binding.root, requireContext())

        // Sets the highlight before the first load so it matches the initial "all" tab.
        updateTabUI()
        loadNotifications()

        // 订阅实时通知
        subscribeRealtimeNotifications()
    }

    /**
     * 订阅实时通知
     */
    private fun subscribeRealtimeNotifications() {
        Log.d("NotificationList", "开始订阅实时通知")
        // The callback is posted to the UI thread and skipped if the view was destroyed before it
        // ran.
        RealtimeManager.subscribeNotifications { notification ->
            Log.d("NotificationList", "收到实时通知: ${notification.title}")
            activity?.runOnUiThread {
                // 确保在 UI 线程更新界面
                if (_binding == null) return@runOnUiThread
                // 重新加载通知列表
                loadNotifications()
                // 显示 Toast 提示
                DialogHelper.toastSuccess(requireContext(), "新通知: ${notification.title}")
            }
        }
    }

    /**
     * Sets the tab before loading, so a load still running for the old tab sees the mismatch and
     * discards its result.
     */
    private fun switchTab(tab: String) {
        currentTab = tab
        updateTabUI()
        loadNotifications()
    }

    private fun updateTabUI() {
        // The selected tab gets the first colour and every other tab the second.
        binding.tabAll.setTextColor(if (currentTab == "all") 0xFFFF6B6B.toInt() else 0xCCFFFFFF.toInt())
        binding.tabUnread.setTextColor(if (currentTab == "unread") 0xFFFF6B6B.toInt() else 0xCCFFFFFF.toInt())
        binding.tabArchived.setTextColor(if (currentTab == "archived") 0xFFFF6B6B.toInt() else 0xCCFFFFFF.toInt())
    }

    private fun loadNotifications() {
        // Shows the spinner and hides the empty text at the start; both result branches below hide
        // the spinner again.
        binding.pbLoading.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            Log.d("NotificationList", "开始加载通知列表, tab=$currentTab")
            // Captured before the request so the later check can tell whether the user switched
            // tabs while waiting. For example, tapping "unread" during an "all" load drops the
            // "all" result.
            val tab = currentTab
            // "unread" passes unreadOnly, "archived" passes isArchived, and anything else passes
            // no filter.
            val result = when (tab) {
                "unread" -> NotificationRepository.getNotifications(
                    authManager = authManager,
                    unreadOnly = true
                )
                "archived" -> NotificationRepository.getNotifications(
                    authManager = authManager,
                    isArchived = true
                )
                else -> NotificationRepository.getNotifications(authManager = authManager)
            }
            // A response for a tab that is no longer selected is dropped; the newer load shows its own.
            if (tab != currentTab) return@launch

            if (result.isSuccess) {
                val data = result.getOrThrow()
                Log.d("NotificationList", "加载成功: ${data.list.size} 条通知")
                val list = data.list ?: emptyList()
                adapter.submitList(list)
                binding.pbLoading.visibility = View.GONE
                binding.srlRefresh.isRefreshing = false

                // An empty list shows tvEmpty with a message for the current tab; a non-empty list
                // hides it.
                binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                binding.tvEmpty.text = when (currentTab) {
                    "unread" -> "暂无未读通知"
                    "archived" -> "暂无已归档通知"
                    else -> "暂无通知"
                }
            }

            // On failure the adapter keeps the list it last showed, and the empty view shows the
            // error text, with a fallback when the exception has no message.
            result.exceptionOrNull()?.let { error ->
                Log.e("NotificationList", "加载失败", error)
                binding.pbLoading.visibility = View.GONE
                binding.srlRefresh.isRefreshing = false
                binding.tvEmpty.visibility = View.VISIBLE
                binding.tvEmpty.text = "加载失败：${error.message ?: "未知错误"}"
            }
        }
    }

    /**
     * Read items do nothing. Unread ones are marked read on the server and the list reloads
     * whatever the update returned, so in the "unread" tab the item drops out.
     */
    private fun onNotificationClick(notification: Notification) {
        // 标记为已读
        if (!notification.isRead) {
            viewLifecycleOwner.lifecycleScope.launch {
                NotificationRepository.updateNotification(
                    authManager,
                    notification.id,
                    NotificationUpdateRequest(isRead = true)
                )
                loadNotifications()
            }
        }
    }

    private fun deleteNotification(notification: Notification) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Reloads only on success; on failure the row stays and an error toast shows the
            // message.
            val result = NotificationRepository.deleteNotification(authManager, notification.id)
            if (result.isSuccess) {
                DialogHelper.toastInfo(requireContext(), "已删除")
                loadNotifications()
            }
            result.exceptionOrNull()?.let { error ->
                DialogHelper.toastError(requireContext(), "删除失败：${error.message}")
            }
        }
    }

    private fun markAllRead() {
        viewLifecycleOwner.lifecycleScope.launch {
            // On success it toasts and reloads; on failure it toasts the error message.
            val result = NotificationRepository.markAllRead(authManager)
            if (result.isSuccess) {
                DialogHelper.toastInfo(requireContext(), "已全部标记为已读")
                loadNotifications()
            }
            result.exceptionOrNull()?.let { error ->
                DialogHelper.toastError(requireContext(), "操作失败：${error.message}")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the binding getter fails fast instead of holding the destroyed view.
        _binding = null
    }
}
