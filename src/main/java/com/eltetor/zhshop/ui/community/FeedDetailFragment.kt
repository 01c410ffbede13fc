/*
 * Shows the replies to one community activity and lets the user post a new reply. The activity ID
 * comes from the "activityId" argument, and without it the screen pops itself off the back stack.
 * Once the view exists, setupUI wires the buttons and binds the adapter to the shared replies
 * list, then loadReplies fills that list from CommunityRepository. A successful postReply clears
 * the input and reloads the whole list rather than inserting the reply locally.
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
import com.eltetor.zhshop.data.model.ReviewReply
import com.eltetor.zhshop.data.repository.CommunityRepository
import com.eltetor.zhshop.databinding.FragmentFeedDetailBinding
import com.eltetor.zhshop.util.AuthManager
import kotlinx.coroutines.launch

/**
 * 活动详情（含回复列表）。
 */
class FeedDetailFragment : Fragment() {

    private var _binding: FragmentFeedDetailBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; outside that window _binding is null and
     * this throws.
     */
    private val binding get() = _binding!!

    private lateinit var replyAdapter: ReplyAdapter
    private var activityId = ""

    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    private val replies = mutableListOf<ReviewReply>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFeedDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activityId = arguments?.getString("activityId") ?: ""
        // An empty ID covers both a missing bundle and a missing key, and the early return skips
        // setupUI, so replyAdapter stays uninitialized.
        if (activityId.isEmpty()) {
            findNavController().popBackStack()
            return
        }

        setupUI()
        loadReplies()
    }

    private fun setupUI() {
        binding.btnBack.setOnClickListener {
            findNavController().popBackStack()
        }

        replyAdapter = ReplyAdapter(replies)
        binding.rvReplies.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = replyAdapter
        }

        binding.btnSendReply.setOnClickListener {
            val content = binding.etReplyContent.text.toString().trim()
            // Blank or whitespace-only input is silently ignored.
            if (content.isNotEmpty()) postReply(content)
        }
    }

    private fun loadReplies() {
        // The scope is tied to the view lifecycle, so the coroutine is cancelled when the view is
        // destroyed, before binding is nulled.
        viewLifecycleOwner.lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE

            val result = CommunityRepository.getReviewReplies(activityId)

            binding.progressBar.visibility = View.GONE

            result.onSuccess { data ->
                replies.clear()
                replies.addAll(data.list)
                // A full refresh is used because the list contents are replaced wholesale.
                replyAdapter.notifyDataSetChanged()
            }.onFailure { e ->
                Toast.makeText(context, "加载回复失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun postReply(content: String) {
        val context = requireContext()
        val authManager = AuthManager.getInstance(context)

        viewLifecycleOwner.lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE

            val result = CommunityRepository.postReply(authManager, activityId, content)

            binding.progressBar.visibility = View.GONE

            result.onSuccess {
                Toast.makeText(context, "回复成功", Toast.LENGTH_SHORT).show()
                binding.etReplyContent.text?.clear()
                // Refetches instead of inserting locally, so the list shows exactly what the
                // repository returns.
                loadReplies()
            }.onFailure { e ->
                Toast.makeText(context, "回复失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not retained while the fragment
        // instance lives on the back stack.
        _binding = null
    }
}
