/*
 * Shows one list that holds the user's friends, pending requests or blocked users, and three tabs
 * switch between them. Each tab switch or pull-to-refresh calls loadFriends. It maps the tab to a
 * status filter, fetches from FriendRepository in the view's lifecycle scope and builds a fresh
 * adapter with the tab as its mode. A reply is dropped if the tab changed while the request was
 * running. Item actions either accept a request or delete a blocked entry, then reload the list.
 */
package com.eltetor.zhshop.ui.friend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetor.zhshop.data.model.Friend
import com.eltetor.zhshop.data.model.HandleFriendRequest
import com.eltetor.zhshop.data.repository.FriendRepository
import com.eltetor.zhshop.databinding.FragmentFriendListBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.AuthManager
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.launch

/**
 * 好友列表页
 * 功能：好友列表、好友请求、黑名单，支持下拉刷新
 */
class FriendListFragment : Fragment() {

    private var _binding: FragmentFriendListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so touch it only while the view
     * exists.
     */
    private val binding get() = _binding!!
    private lateinit var authManager: AuthManager
    /**
     * Holds one of "friends", "requests" or "blocked". It picks the status filter, the tab
     * colours, the adapter mode and what an item action does.
     */
    private var currentTab = "friends" // friends / requests / blocked
    private var currentAdapter: FriendAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFriendListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        authManager = AuthManager.getInstance(requireContext())

        binding.btnBack.setOnClickListener { findNavController().navigateUp() }
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        binding.srlRefresh.setColorSchemeColors(0xFFFF6B6B.toInt(), 0xFFE84545.toInt())
        binding.srlRefresh.setOnRefreshListener { loadFriends() }

        // Tab 点击
        binding.tabFriends.setOnClickListener { switchTab("friends") }
        binding.tabRequests.setOnClickListener { switchTab("requests") }
        binding.tabBlocked.setOnClickListener { switchTab("blocked") }

        binding.rvFriends.layoutManager = LinearLayoutManager(requireContext())
        ZHAnimator.cascade(binding.root, requireContext())

        // Colours the default tab before the first load, so the highlight matches currentTab from
        // the start.
        updateTabUI()
        loadFriends()
    }

    private fun switchTab(tab: String) {
        currentTab = tab
        updateTabUI()
        loadFriends()
    }

    private fun updateTabUI() {
        binding.tabFriends.setTextColor(if (currentTab == "friends") 0xFFFF6B6B.toInt() else 0xCCFFFFFF.toInt())
        binding.tabRequests.setTextColor(if (currentTab == "requests") 0xFFFF6B6B.toInt() else 0xCCFFFFFF.toInt())
        binding.tabBlocked.setTextColor(if (currentTab == "blocked") 0xFFFF6B6B.toInt() else 0xCCFFFFFF.toInt())
    }

    private fun loadFriends() {
        binding.pbLoading.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        // For example, "requests" sends "pending". Any tab value not listed here falls back to
        // "accepted".
        val statusFilter = when (currentTab) {
            "requests" -> "pending"
            "blocked" -> "blocked"
            else -> "accepted"
        }

        // Records the tab at request time. If the user switches tabs before the reply arrives, the
        // old result is ignored so it cannot overwrite the newer list.
        val requestedTab = currentTab
        viewLifecycleOwner.lifecycleScope.launch {
            FriendRepository.getFriends(authManager, statusFilter)
                .onSuccess { response ->
                    if (requestedTab != currentTab) return@onSuccess
                    // A null list from the server counts as empty, which shows the empty-state
                    // text for this tab.
                    val list = response.list ?: emptyList()
                    setupAdapter(list)
                    binding.pbLoading.visibility = View.GONE
                    binding.srlRefresh.isRefreshing = false
                    binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    binding.tvEmpty.text = when (currentTab) {
                        "requests" -> "暂无好友请求"
                        "blocked" -> "暂无黑名单"
                        else -> "暂无好友"
                    }
                }
                .onFailure { e ->
                    if (requestedTab != currentTab) return@onFailure
                    // On failure the previous adapter stays attached, and the error text is shown
                    // with it.
                    binding.pbLoading.visibility = View.GONE
                    binding.srlRefresh.isRefreshing = false
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = "加载失败：${e.message ?: "未知错误"}"
                }
        }
    }

    private fun setupAdapter(list: List<Friend>) {
        // Builds a new adapter on every load instead of reusing currentAdapter, so its mode always
        // matches the tab that produced the list.
        currentAdapter = FriendAdapter(
            mode = currentTab,
            onClick = { friend -> onFriendClick(friend) },
            onAction = { friend -> onFriendAction(friend) }
        )
        binding.rvFriends.adapter = currentAdapter
        currentAdapter?.submitList(list)
    }

    private fun onFriendClick(friend: Friend) {
        // 提示所点击好友的用户名
        DialogHelper.toastInfo(requireContext(), "好友: ${friend.friend.username}")
    }

    private fun onFriendAction(friend: Friend) {
        // In the "friends" tab an item action does nothing.
        when (currentTab) {
            "requests" -> {
                // 接受好友请求
                viewLifecycleOwner.lifecycleScope.launch {
                    // Sends the friend record's id with an "accept" action. The reload that
                    // follows removes the item from the pending list.
                    FriendRepository.handleFriendRequest(authManager, friend.id, HandleFriendRequest("accept"))
                        .onSuccess {
                            DialogHelper.toastInfo(requireContext(), "已接受好友请求")
                            loadFriends()
                        }
                        .onFailure { e ->
                            DialogHelper.toastError(requireContext(), "操作失败：${e.message}")
                        }
                }
            }
            "blocked" -> {
                // 从黑名单中移除
                viewLifecycleOwner.lifecycleScope.launch {
                    // Deletes the whole relation record, which removes the entry from the blocked
                    // list.
                    FriendRepository.deleteFriend(authManager, friend.id)
                        .onSuccess {
                            DialogHelper.toastInfo(requireContext(), "已移除")
                            loadFriends()
                        }
                        .onFailure { e ->
                            DialogHelper.toastError(requireContext(), "操作失败：${e.message}")
                        }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the fragment does not keep the destroyed view hierarchy.
        _binding = null
    }
}
