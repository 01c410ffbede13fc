/*
 * Lists the user's feed items and opens the detail screen for a tapped item. The feeds list is
 * shared with FeedAdapter and refilled in place by loadFeed, which runs once when the view is
 * created and again on each refresh tap. A tap puts the item's id under "activityId", the same key
 * FeedDetailFragment reads, and navigates through the parent fragment's nav controller.
 */
package com.eltetor.zhshop.ui.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.FeedItem
import com.eltetor.zhshop.data.repository.CommunityRepository
import com.eltetor.zhshop.databinding.FragmentFeedBinding
import com.eltetor.zhshop.util.AuthManager
import kotlinx.coroutines.launch

/**
 * 动态列表。点击进入活动详情（含回复列表）。
 */
class FeedFragment : Fragment() {

    private var _binding: FragmentFeedBinding? = null

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private lateinit var feedAdapter: FeedAdapter

    private val feeds = mutableListOf<FeedItem>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFeedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
        loadFeed()

        binding.btnRefresh.setOnClickListener { loadFeed() }
    }

    private fun setupRecyclerView() {
        // The click callback uses requireParentFragment, which throws if this fragment is not
        // hosted as a child, and resolves the action from the parent's current destination.
        feedAdapter = FeedAdapter(feeds) { feed ->
            // 点击进入详情页，传活动ID
            val args = Bundle().apply {
                // An empty id makes the detail screen pop straight back.
                putString("activityId", feed.id)
            }
            // 导航时用父 fragment 的 nav controller
            requireParentFragment().findNavController().navigate(R.id.action_communityFragment_to_feedDetailFragment, args)
        }

        binding.rvFeed.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = feedAdapter
        }
    }

    private fun loadFeed() {
        val context = requireContext()
        // Resolved before launching, so the context is captured while the fragment is attached.
        val authManager = AuthManager.getInstance(context)

        viewLifecycleOwner.lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE

            val result = CommunityRepository.getMyFeed(authManager)

            binding.progressBar.visibility = View.GONE

            result.onSuccess { data ->
                feeds.clear()
                feeds.addAll(data.list)
                feedAdapter.notifyDataSetChanged()

                // The empty-state view shows both for an empty result and, below, on failure; a
                // failure keeps the previous items in the list.
                if (feeds.isEmpty()) {
                    binding.tvEmpty.visibility = View.VISIBLE
                } else {
                    binding.tvEmpty.visibility = View.GONE
                }
            }.onFailure { e ->
                Toast.makeText(context, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                binding.tvEmpty.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The feeds list outlives the view, and setupRecyclerView builds a new adapter over it on
        // the next onViewCreated.
        _binding = null
    }
}
