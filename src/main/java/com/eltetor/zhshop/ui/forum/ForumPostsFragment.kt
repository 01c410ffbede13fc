/*
 * Lists the posts of one forum board, read from the "boardId" argument, with three sort buttons
 * and pull-to-refresh. Opening the view, refreshing and pressing a sort button all end in
 * loadPosts. loadPosts asks ForumRepository for posts with the current board and sort, then fills
 * ForumPostAdapter or shows an error text. Tapping a post navigates to the detail screen with its
 * id. The binding exists only between onCreateView and onDestroyView, so async results check
 * _binding before touching views.
 */
package com.eltetor.zhshop.ui.forum

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.repository.ForumRepository
import com.eltetor.zhshop.databinding.FragmentForumPostsBinding
import com.eltetor.zhshop.ui.widget.ZHButton
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ForumPostsFragment : Fragment() {

    private var _binding: FragmentForumPostsBinding? = null
    /**
     * Throws if read outside the view's lifetime; async code checks _binding instead.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: ForumPostAdapter
    /**
     * Null when the argument is absent, and passed to getPosts as is.
     */
    private var boardId: String? = null
    private var boardName: String? = null
    /**
     * One of "latest", "hot" or "reply"; each sort button sets it before calling loadPosts so the
     * request uses the new value.
     */
    private var currentSort = "latest"
    /**
     * Handle to the request in flight, kept so the next load can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentForumPostsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        boardId = arguments?.getString("boardId")
        boardName = arguments?.getString("boardName")

        binding.btnBack.setOnClickListener { findNavController().navigateUp() }
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        // Rebuilt each time the view is recreated; the tap handler puts the post id under "postId"
        // for the detail screen.
        adapter = ForumPostAdapter { post ->
            val bundle = Bundle().apply { putString("postId", post.id) }
            findNavController().navigate(R.id.action_forumPostsFragment_to_forumDetailFragment, bundle)
        }

        binding.rvPosts.layoutManager = LinearLayoutManager(requireContext())
        binding.rvPosts.adapter = adapter

        binding.srlRefresh.setColorSchemeColors(-38037, -1555131)
        binding.srlRefresh.setOnRefreshListener { loadPosts() }

        setupSortButtons()
        ZHAnimator.cascade(binding.root, requireContext())
        // Runs after the sort buttons are wired, so the first load uses the default "latest" sort.
        loadPosts()
    }

    private fun setupSortButtons() {
        // Style 1 for inactive buttons, style 0 for the selected one
        fun setActive(btn: ZHButton) {
            binding.btnSortLatest.setStyle(1)
            binding.btnSortHot.setStyle(1)
            binding.btnSortReply.setStyle(1)
            btn.setStyle(0)
        }

        // Each handler restyles the buttons, records the sort and reloads, in that order.
        binding.btnSortLatest.setOnZHClick {
            setActive(binding.btnSortLatest)
            currentSort = "latest"
            loadPosts()
        }
        binding.btnSortHot.setOnZHClick {
            setActive(binding.btnSortHot)
            currentSort = "hot"
            loadPosts()
        }
        binding.btnSortReply.setOnZHClick {
            setActive(binding.btnSortReply)
            currentSort = "reply"
            loadPosts()
        }
    }

    /**
     * Every call starts a new request and cancels any earlier one still running.
     */
    private fun loadPosts() {
        // Also shows the spinner for sort-button loads, not only for pull-to-refresh.
        binding.srlRefresh.isRefreshing = true
        binding.tvEmpty.visibility = View.GONE
        // Without this, a slower earlier response could land after a newer one and show the wrong
        // sort.
        loadJob?.cancel()
        // Tied to the view lifecycle, so the request is cancelled when the view is destroyed.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            ForumRepository.getPosts(boardId = boardId, sort = currentSort)
                .onSuccess { result ->
                    if (_binding == null) return@launch
                    binding.srlRefresh.isRefreshing = false
                    binding.pbLoading.visibility = View.GONE
                    adapter.submitList(result.list)
                    // tvEmpty was hidden at the start of the load, so it only reappears for an
                    // empty result.
                    if (result.list.isEmpty()) binding.tvEmpty.visibility = View.VISIBLE
                }
                .onFailure { e ->
                    if (_binding == null) return@launch
                    binding.srlRefresh.isRefreshing = false
                    binding.pbLoading.visibility = View.GONE
                    // On failure the previously shown posts stay in the adapter beneath the error
                    // text.
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = "加载失败：${e.message ?: "未知错误"}"
                }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view can be released.
        _binding = null
    }
}
