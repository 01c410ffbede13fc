/*
 * Shows one forum post with its replies, and lets the user like the post or a reply or open the
 * create screen in reply mode. onViewCreated reads the post id, loads a stored identifier, wires
 * the adapter and buttons, and then calls loadPost. loadPost fetches the post and afterwards calls
 * loadReplies. The load coroutines check _binding before touching views, and onDestroyView clears
 * it. The like handlers send the identifier with each request and write the returned count into
 * local state.
 */
package com.eltetor.zhshop.ui.forum

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.ForumPost
import com.eltetor.zhshop.data.repository.ForumRepository
import com.eltetor.zhshop.databinding.FragmentForumDetailBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.SystemBarInsets
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 帖子详情页 — 按设备指纹标识点赞用户
 */
class ForumDetailFragment : Fragment() {

    private var _binding: FragmentForumDetailBinding? = null
    /**
     * Non-null access only between onCreateView and onDestroyView; reading it outside that window
     * throws.
     */
    private val binding get() = _binding!!
    private var postId: String? = null
    /**
     * Set by loadPost; stays null until the detail loads, so post likes are ignored before then.
     */
    private var currentPost: ForumPost? = null
    private lateinit var replyAdapter: ForumReplyAdapter
    /** 设备指纹 — 用于点赞标识 */
    private var fingerprint: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentForumDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // May be null when no argument is given; both load coroutines then return without fetching
        // anything.
        postId = arguments?.getString("postId")
        // 生成设备指纹用于点赞标识
        fingerprint = getFingerprint()

        binding.btnBack.setOnClickListener { findNavController().navigateUp() }
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        // 回复列表
        replyAdapter = ForumReplyAdapter { reply ->
            viewLifecycleOwner.lifecycleScope.launch {
                // The server decides whether this toggles on or off, and resp.liked reports which
                // state now holds.
                val result = ForumRepository.likeReply(reply.id, fingerprint)
                if (result.isSuccess) {
                    val resp = result.getOrThrow()
                    // 更新本地回复点赞数
                    val updated = reply.copy(likeCount = resp.likeCount)
                    // A copy is edited and submitted, because submitting the same mutated instance
                    // would not be seen as a change. For example, a reply with likeCount 3 and a
                    // response of 4 puts a copy holding 4 at the same index.
                    val list = replyAdapter.getCurrentList().toMutableList()
                    val idx = list.indexOfFirst { it.id == reply.id }
                    if (idx >= 0) {
                        list[idx] = updated
                        replyAdapter.submitList(list)
                    }
                    DialogHelper.toastSuccess(requireContext(), if (resp.liked) "已点赞" else "取消点赞")
                }
                if (result.isFailure) {
                    DialogHelper.toastError(requireContext(), "操作失败")
                }
            }
        }
        binding.rvReplies.layoutManager = LinearLayoutManager(requireContext())
        binding.rvReplies.adapter = replyAdapter

        // 帖子点赞
        binding.btnLike.setOnZHClick {
            // Guards against taps before loadPost has bound a post.
            val post = currentPost ?: return@setOnZHClick
            ZHAnimator.pulse(binding.btnLike, requireContext())
            viewLifecycleOwner.lifecycleScope.launch {
                val result = ForumRepository.likePost(post.id, fingerprint)
                if (result.isSuccess) {
                    val resp = result.getOrThrow()
                    // Keeps currentPost in step, so the next like copies from the updated count.
                    currentPost = post.copy(likeCount = resp.likeCount)
                    binding.btnLike.setButtonText("❤ 点赞 ${resp.likeCount}")
                    DialogHelper.toastSuccess(requireContext(), if (resp.liked) "已点赞" else "取消点赞")
                }
                if (result.isFailure) {
                    DialogHelper.toastError(requireContext(), "操作失败")
                }
            }
        }

        // 回复按钮
        binding.btnReply.setOnZHClick {
            // 跳转到创建页的回复模式
            val bundle = Bundle().apply {
                // The create screen reads "mode" and "postId" from this bundle to know it is
                // replying.
                putString("mode", "reply")
                putString("postId", postId)
            }
            findNavController().navigate(
                R.id.action_forumDetailFragment_to_forumCreateFragment, bundle
            )
        }

        // Runs last, so replyAdapter is initialised before loadReplies submits to it.
        loadPost()
    }

    private fun loadPost() {
        binding.pbLoading.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            // pbLoading was made visible before this check, so a missing id leaves it showing.
            val id = postId ?: return@launch
            val result = ForumRepository.getPostDetail(id)
            // onSuccess is inline, so return@launch leaves the whole coroutine and loadReplies is
            // skipped. The spinner is not hidden here; loadReplies hides it.
            result.onSuccess { post ->
                if (_binding == null) return@launch
                currentPost = post
                bindPost(post)
            }
            result.onFailure { e ->
                if (_binding == null) return@launch
                binding.pbLoading.visibility = View.GONE
                DialogHelper.toastError(requireContext(), "加载失败：${e.message}")
            }
            // 只在 View 仍存活时加载回复
            if (_binding != null) {
                // Replies are requested even when the post failed to load.
                loadReplies()
            }
        }
    }

    private fun loadReplies() {
        // Checked before launch, because viewLifecycleOwner throws once the view is gone.
        if (_binding == null) return  // View 已销毁，不执行
        viewLifecycleOwner.lifecycleScope.launch {
            val id = postId ?: return@launch
            val result = ForumRepository.getReplies(id)
            result.onSuccess { response ->
                if (_binding == null) return@launch
                // Hides the spinner that loadPost showed, once both requests are done.
                binding.pbLoading.visibility = View.GONE
                replyAdapter.submitList(response.list)
                binding.tvRepliesLabel.text = "回复 (${response.total})"
            }
            result.onFailure {
                if (_binding == null) return@launch
                binding.pbLoading.visibility = View.GONE
            }
        }
    }

    private fun bindPost(post: ForumPost) {
        // 标签
        binding.tvPinned.visibility = if (post.isPinned) View.VISIBLE else View.GONE
        binding.tvBoard.setTagText(post.board?.name ?: "未分类")

        binding.tvTitle.text = post.title
        binding.tvAuthor.text = post.authorName
        // Replaces the date–time separator "T" with a space and keeps the first 16 characters,
        // which leaves the date plus hours and minutes and drops seconds and zone. A null value
        // shows "刚刚".
        binding.tvTime.text = post.createdAt?.replace("T", " ")?.take(16) ?: "刚刚"
        binding.tvViews.text = "👁 ${post.viewCount}"
        binding.tvContent.text = post.content ?: "（无内容）"
        binding.btnLike.setButtonText("❤ 点赞 ${post.likeCount}")

        // 关联应用
        if (post.apps.isNotEmpty()) {
            binding.llApps.visibility = View.VISIBLE
            // Clears views added by an earlier bind, so rebinding does not duplicate the app rows.
            binding.llApps.removeAllViews()
            val ctx = requireContext()
            val density = resources.displayMetrics.density
            post.apps.forEach { app ->
                TextView(ctx).apply {
                    text = "📦 ${app.name} (${app.version ?: "?"})"
                    setTextColor(Color.parseColor("#FF6B6B"))
                    textSize = 12f
                    // Converts 8 dp to pixels. At density 2.75 that is 22 px of top padding, and
                    // at 1.5 it is 12.
                    this.setPadding(0, (8 * density).toInt(), 0, 0)
                    binding.llApps.addView(this)
                }
            }
        } else {
            binding.llApps.visibility = View.GONE
        }

        // 入场动画
        ZHAnimator.cardEnter(binding.llPost, context = requireContext())
    }

    /** 获取或生成设备指纹 */
    private fun getFingerprint(): String {
        // The value lives in private prefs under "fingerprint". It is generated as a random UUID
        // on first use and then reused, so every like request from this install carries the same
        // value.
        val prefs = requireContext().getSharedPreferences("zh_forum", Context.MODE_PRIVATE)
        var fp = prefs.getString("fingerprint", null)
        if (fp == null) {
            fp = UUID.randomUUID().toString()
            prefs.edit().putString("fingerprint", fp).apply()
        }
        return fp
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaves the fragment holding no view references after the view is destroyed. Pending
        // coroutines see null here and stop.
        _binding = null
    }
}
