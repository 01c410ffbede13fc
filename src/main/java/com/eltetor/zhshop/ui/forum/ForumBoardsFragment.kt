/*
 * Screen listing forum boards, loaded from ForumRepository into a ForumBoardAdapter. onViewCreated
 * wires back navigation, insets, the adapter, the new-post button and pull-to-refresh, then runs
 * the first loadBoards. Each load writes the result to both the adapter and the boards field. The
 * new-post button reads that field to hand the create screen parallel id and name lists. The view
 * binding exists only between onCreateView and onDestroyView, and load callbacks check it before
 * touching views.
 */
package com.eltetor.zhshop.ui.forum

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.ForumBoard
import com.eltetor.zhshop.data.repository.ForumRepository
import com.eltetor.zhshop.databinding.FragmentForumBoardsBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.launch

/**
 * 论坛版块列表。
 */
class ForumBoardsFragment : Fragment() {

    private var _binding: FragmentForumBoardsBinding? = null
    /**
     * Throws if read outside the onCreateView to onDestroyView window, which is why async code
     * checks _binding instead.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: ForumBoardAdapter
    /**
     * Holds the last successful load and stays empty until one succeeds, so the new-post button
     * may pass empty lists.
     */
    private var boards = listOf<ForumBoard>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentForumBoardsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnBack.setOnClickListener { findNavController().navigateUp() }
        // Status bar insets
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)
        SystemBarInsets.applyStatusBarTopInset(binding.btnNewPost)
        SystemBarInsets.applyStatusBarTopPadding(binding.contentContainer)

        // A tapped board opens its posts screen with its id and name passed as bundle strings.
        adapter = ForumBoardAdapter { board ->
            val bundle = Bundle().apply {
                putString("boardId", board.id)
                putString("boardName", board.name)
            }
            findNavController().navigate(R.id.action_forumBoardsFragment_to_forumPostsFragment, bundle)
        }
        binding.rvBoards.layoutManager = LinearLayoutManager(requireContext())
        binding.rvBoards.adapter = adapter

        Log.d("ForumBoardsFragment", "init: screenWidth=${resources.configuration.screenWidthDp}dp")

        // 跳转到发帖页，传入可选板块列表
        binding.btnNewPost.setOnZHClick {
            try {
                val bundle = Bundle().apply {
                    // Both lists are mapped from the same list in the same order, so index i in
                    // each refers to the same board.
                    putStringArrayList("boardIds", ArrayList(boards.map { it.id }))
                    putStringArrayList("boardNames", ArrayList(boards.map { it.name }))
                }
                findNavController().navigate(R.id.action_forumBoardsFragment_to_forumCreateFragment, bundle)
            } catch (e: Exception) {
                Log.e("ForumBoardsFragment", "create post failed", e)
                DialogHelper.toastError(requireContext(), "创建帖子失败：${e.message ?: "未知错误"}")
            }
        }

        binding.srlRefresh.setColorSchemeColors(0xFFFF6B6B.toInt(), 0xFFE84545.toInt())
        // A refresh reruns the full load, including showing the spinner, and the load callbacks
        // clear the refreshing state.
        binding.srlRefresh.setOnRefreshListener { loadBoards() }

        // Cascade entrance animation
        ZHAnimator.cascade(binding.root, requireContext())
        ZHAnimator.fadeIn(binding.btnNewPost, 300L, 0L, requireContext())

        loadBoards()
    }

    /**
     * Shows the spinner and hides the empty text before launching. On failure the adapter keeps
     * its previous boards while the error text is shown over them.
     */
    private fun loadBoards() {
        binding.pbLoading.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            ForumRepository.getBoards()
                .onSuccess { list ->
                    if (_binding == null) return@launch
                    Log.d("ForumBoards", "loadBoards success: ${list.size} items, first=${list.firstOrNull()?.name}")
                    boards = list
                    adapter.submitList(list)
                    binding.pbLoading.visibility = View.GONE
                    binding.srlRefresh.isRefreshing = false
                    // The empty text was hidden when the load started, so a non-empty result needs
                    // no else branch.
                    if (list.isEmpty()) {
                        binding.tvEmpty.visibility = View.VISIBLE
                        binding.tvEmpty.text = "暂无板块"
                    }
                }
                .onFailure { e ->
                    if (_binding == null) return@launch
                    Log.e("ForumBoards", "loadBoards failed", e)
                    binding.pbLoading.visibility = View.GONE
                    binding.srlRefresh.isRefreshing = false
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = "加载失败：${e.message ?: "未知错误"}"
                }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy so the fragment holds no destroyed views.
        _binding = null
    }
}
