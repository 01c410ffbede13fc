/*
 * Shows a rejected app's details from navigation arguments, with a paged list of user comments
 * that the user can add to through AppRepository. onViewCreated binds the app info and sets up the
 * list, scroll loading, pull-to-refresh and the send button, then requests the first page. All
 * loading goes through loadComments, which shares currentPage, hasMore and loading with the scroll
 * listener and refresh paths. Refresh and a successful post both reset paging and install a new
 * adapter before reloading page 1. View updates made after a network call are guarded by a check
 * that the binding still exists.
 */
package com.eltetor.zhshop.ui.square

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.databinding.FragmentRejectedDetailBinding
import com.eltetor.zhshop.util.DialogHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 被拒应用详情 + 用户评论互动。
 *
 * 应用图标 / 名称 / 版本 / 拒绝原因 / 简介
 * 用户评论列表（可滑动加载）
 * 评论输入框 + 发布按钮
 */
class RejectedAppDetailFragment : Fragment() {

    private var _binding: FragmentRejectedDetailBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so code that resumes after a suspension
     * checks _binding first.
     */
    private val binding get() = _binding!!
    private val args: RejectedAppDetailFragmentArgs by navArgs()

    private lateinit var commentAdapter: RejectedCommentAdapter
    /**
     * Next page to request, starting at 1; it only advances after a successful response.
     */
    private var currentPage = 1
    private var loading = false
    /**
     * Becomes false once a page returns fewer than 20 items, which stops scroll loading until a
     * reset.
     */
    private var hasMore = true
    /**
     * Kept so that a new load can cancel the request still in flight.
     */
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentRejectedDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnBack.setOnClickListener { findNavController().popBackStack() }
        // 状态栏高度 padding
        com.eltetor.zhshop.util.SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        bindAppInfo()

        commentAdapter = RejectedCommentAdapter()
        binding.rvComments.layoutManager = LinearLayoutManager(requireContext())
        binding.rvComments.adapter = commentAdapter

        // 滚动加载
        binding.rvComments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                val total = lm.itemCount
                val lastVisible = lm.findLastVisibleItemPosition()
                // Prefetches before the end: with 20 items loaded, reaching index 15 triggers the
                // next page.
                if (hasMore && !loading && lastVisible >= total - 5) {
                    loadMore()
                }
            }
        })

        // 下拉刷新
        binding.srlRefresh.setColorSchemeColors(0xFFFF6B6B.toInt(), 0xFFE84545.toInt())
        binding.srlRefresh.setOnRefreshListener {
            currentPage = 1
            hasMore = true
            // A fresh adapter drops the old list at once, so the page-1 result replaces rather
            // than appends; a page-1 load cancels any request still in flight and starts anew.
            commentAdapter = RejectedCommentAdapter()
            binding.rvComments.adapter = commentAdapter
            loadComments()
        }

        binding.btnSend.setOnClickListener {
            com.eltetor.zhshop.ui.widget.ZHAnimator.bounce(it, it.context)
            postComment()
        }

        com.eltetor.zhshop.ui.widget.ZHAnimator.cascade(binding.root, requireContext())

        loadComments()
    }

    private fun bindAppInfo() {
        binding.tvAppName.text = args.appName.ifBlank { "未命名应用" }
        // A version of "1.2" shows as "v1.2"; a null or blank version shows nothing.
        binding.tvVersion.text = args.version?.takeIf { it.isNotBlank() }?.let { "v$it" } ?: ""
        binding.tvReason.text = args.rejectReason.ifBlank { "未提供具体原因" }

        // The short description view is only made visible when there is text; otherwise its layout
        // visibility is left unchanged.
        args.shortDesc?.takeIf { it.isNotBlank() }?.let {
            binding.tvShortDesc.text = it
            binding.tvShortDesc.visibility = View.VISIBLE
        }

        // 图标：有 URL 用 Glide 加载，否则显示 emoji
        val iconUrl = args.appIconUrl?.takeIf { it.isNotBlank() }
        if (iconUrl != null) {
            binding.tvIconEmoji.visibility = View.GONE
            binding.ivIcon.visibility = View.VISIBLE
            com.bumptech.glide.Glide.with(this)
                .load(iconUrl)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .error(android.R.drawable.sym_def_app_icon)
                .into(binding.ivIcon)
        } else {
            binding.tvIconEmoji.visibility = View.VISIBLE
            binding.ivIcon.visibility = View.GONE
            binding.tvIconEmoji.text = "📦"
        }
    }

    private fun loadComments() {
        // Page-1 loads go ahead even while another load runs, because they replace the list; later
        // pages are skipped so the same page is not appended twice.
        if (loading && currentPage != 1) return
        loading = true
        // The spinner only covers a first load into an empty list, since a pull refresh already
        // shows its own indicator.
        binding.pbLoading.visibility = if (currentPage == 1 && commentAdapter.itemCount == 0) View.VISIBLE else View.GONE
        binding.tvEmpty.visibility = View.GONE

        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = AppRepository.getInstance().getRejectedComments(args.appId, currentPage, 20)
                // The view may be destroyed during the request, so no binding access happens after
                // that.
                if (_binding == null) { loading = false; return@launch }
                loading = false
                binding.pbLoading.visibility = View.GONE
                binding.srlRefresh.isRefreshing = false

                if (!res.isSuccessful) {
                    // The error text only replaces an empty list; comments already shown stay
                    // visible when a later page fails.
                    if (commentAdapter.itemCount == 0) {
                        binding.tvEmpty.visibility = View.VISIBLE
                        binding.tvEmpty.text = "加载失败：HTTP ${res.code()}"
                    }
                    return@launch
                }
                val body = res.body()?.data
                val newItems = body?.list ?: emptyList()
                // A full page of 20 means more may follow; 13 items, for example, ends paging.
                hasMore = newItems.size >= 20
                // After this step, currentPage == 2 means page 1 was just loaded, so its result
                // replaces the list. Later pages are appended to it.
                currentPage++
                if (currentPage == 2) commentAdapter.submitList(newItems)
                else commentAdapter.submitList(commentAdapter.currentList + newItems)

                if (commentAdapter.itemCount == 0) {
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = "暂无评论，快来抢沙发吧"
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e("RejectedDetail", "loadComments failed", e)
                if (_binding == null) { loading = false; return@launch }
                loading = false
                binding.pbLoading.visibility = View.GONE
                binding.srlRefresh.isRefreshing = false
                if (commentAdapter.itemCount == 0) {
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = "网络错误：${e.message ?: "未知"}"
                }
            }
        }
    }

    private fun loadMore() {
        // Repeats the scroll listener's checks so the call is ignored when paging is finished or a
        // load is running.
        if (!hasMore || loading) return
        loadComments()
    }

    private fun postComment() {
        val nickname = binding.etNickname.text.toString().trim()
        val content = binding.etComment.text.toString().trim()
        // Nickname is checked first, then empty content, then length; only the first failing check
        // marks its field.
        if (nickname.isBlank()) {
            binding.etNickname.error = "请输入昵称"
            return
        }
        if (content.isBlank()) {
            binding.etComment.error = "请输入评论内容"
            return
        }
        // The length counts UTF-16 characters of the trimmed text.
        if (content.length > 500) {
            binding.etComment.error = "评论内容不能超过500字"
            return
        }
        // Blocks duplicate posts while the request runs; any response or exception turns the
        // button back on.
        binding.btnSend.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = AppRepository.getInstance().postRejectedComment(args.appId, nickname, content)
                if (_binding == null) return@launch
                binding.btnSend.isEnabled = true
                if (res.isSuccessful) {
                    binding.etComment.setText("")
                    // 重新加载第一页展示新评论
                    currentPage = 1
                    hasMore = true
                    // The same reset as pull-to-refresh, so the new comment appears in a fresh
                    // page-1 list.
                    commentAdapter = RejectedCommentAdapter()
                    binding.rvComments.adapter = commentAdapter
                    loadComments()
                    DialogHelper.toastInfo(requireContext(), "评论已发布")
                } else {
                    DialogHelper.toastError(requireContext(), "发布失败：${res.code()}")
                }
            } catch (e: Exception) {
                if (_binding != null) binding.btnSend.isEnabled = true
                DialogHelper.toastError(requireContext(), "网络错误：${e.message ?: "未知"}")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that coroutines resuming later see null and leave the destroyed views alone.
        _binding = null
    }
}
