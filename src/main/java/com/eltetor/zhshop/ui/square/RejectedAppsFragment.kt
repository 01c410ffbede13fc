/*
 * Shows a paged, searchable list of rejected apps and opens a detail screen when one is tapped.
 * Each reset path (initial view, swipe-to-refresh, the keyboard search action and a 400 ms
 * debounced text change) sets currentPage back to 1, sets hasMore, swaps in a fresh adapter and
 * calls loadRejected. Scrolling near the end calls loadMore for the next page. loadRejected
 * fetches a page of 20 from AppRepository in the view's lifecycle scope, and currentPage, loading,
 * hasMore and currentKeyword carry the paging state between these calls. A result replaces the
 * list for the first page or is appended for later pages, and tvEmpty shows an empty or error
 * message only while the list has no items.
 */
package com.eltetor.zhshop.ui.square

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.databinding.FragmentRejectedAppsBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 被拒应用列表页面。
 */
class RejectedAppsFragment : Fragment() {

    private var _binding: FragmentRejectedAppsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, and reading it after _binding is cleared
     * throws. The coroutines use viewLifecycleOwner.lifecycleScope, which is cancelled with the
     * view, so they do not outlive the binding.
     */
    private val binding get() = _binding!!

    /**
     * Next page number to request. loadRejected increments it only after a successful response, so
     * a value of 2 right after the increment marks the first page.
     */
    private var currentPage = 1
    /**
     * True while a request is in flight, and it gates both loadMore and the scroll listener.
     */
    private var loading = false
    private var hasMore = true
    /**
     * Null means no filter, and blank input is turned into null before being stored.
     */
    private var currentKeyword: String? = null

    private lateinit var adapter: RejectedAppAdapter
    private var searchJob: Job? = null
    private var loadJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRejectedAppsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnBack.setOnClickListener {
            findNavController().popBackStack()
        }
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        adapter = createAdapter()
        binding.rvRejected.layoutManager = LinearLayoutManager(requireContext())
        binding.rvRejected.adapter = adapter

        // 接近底部时触发加载更多
        binding.rvRejected.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                val total = lm.itemCount
                val last = lm.findLastVisibleItemPosition()
                // Fires when the last visible position is within five of the end. With 20 items,
                // reaching index 15 starts the next page.
                if (hasMore && !loading && last >= total - 5) loadMore()
            }
        })

        // 下拉刷新
        binding.srlRefresh.setColorSchemeColors(0xFFFF6B6B.toInt(), 0xFFE84545.toInt())
        binding.srlRefresh.setOnRefreshListener {
            currentPage = 1
            hasMore = true
            // A new adapter drops the old rows at once, so the full-screen spinner shows and the
            // first page replaces rather than appends.
            adapter = createAdapter()
            binding.rvRejected.adapter = adapter
            loadRejected()
        }

        // 搜索
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The text watcher below compares against this value, so if the same text was just
                // submitted here, its delayed run finds no change and does not load again.
                currentKeyword = binding.etSearch.text.toString().ifBlank { null }
                currentPage = 1; hasMore = true; adapter = createAdapter(); binding.rvRejected.adapter = adapter; loadRejected()
                true
            } else false
        }
        // 输入后延迟 400ms 自动搜索
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Cancelling the previous job restarts the 400 ms wait on every keystroke, so only
                // the last edit in a burst triggers a search.
                searchJob?.cancel()
                searchJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(400)
                    val kw = s?.toString()?.ifBlank { null }
                    if (kw != currentKeyword) { currentKeyword = kw; currentPage = 1; hasMore = true; adapter = createAdapter(); binding.rvRejected.adapter = adapter; loadRejected() }
                }
            }
        })

        ZHAnimator.cascade(binding.root, requireContext())
        loadRejected()
    }

    private fun loadRejected() {
        // Only one request runs at a time; a reset that arrives while a request is in flight
        // cancels that request and starts again from page 1.
        if (loading && currentPage != 1) return
        loadJob?.cancel()
        loading = true
        binding.pbLoading.visibility = if (currentPage == 1 && adapter.itemCount == 0) View.VISIBLE else View.GONE
        binding.tvEmpty.visibility = View.GONE

        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val response = try {
                AppRepository.getInstance().getRejectedApps(currentPage, 20, keyword = currentKeyword)
            } catch (e: Exception) {
                // Cancellation is rethrown so a superseded request ends silently and leaves
                // loading and the views to the request that replaced it.
                if (e is CancellationException) throw e
                Log.e("RejectedApps", "failed", e)
                loading = false
                binding.pbLoading.visibility = View.GONE
                binding.srlRefresh.isRefreshing = false
                if (adapter.itemCount == 0) { binding.tvEmpty.visibility = View.VISIBLE; binding.tvEmpty.text = "加载失败：${e.message}" }
                return@launch
            }
            loading = false
            binding.pbLoading.visibility = View.GONE
            binding.srlRefresh.isRefreshing = false
            if (response.isSuccessful) {
                val data = response.body()?.data
                val items = data?.list ?: emptyList()
                // A full page means more may follow. With pageSize 20, a page of 20 items keeps
                // hasMore true, while a page of 13 sets it false. The server's pageSize is used
                // when present.
                hasMore = items.size >= (data?.pageSize ?: 20)
                // After the increment, 2 means this was page 1, so the list is replaced, while
                // later pages are appended to currentList.
                currentPage++
                if (currentPage == 2) adapter.submitList(items) else adapter.submitList(adapter.currentList + items)
                if (adapter.itemCount == 0) { binding.tvEmpty.visibility = View.VISIBLE; binding.tvEmpty.text = "暂无被拒应用" }
            } else {
                // A failed HTTP response keeps the rows already shown and reports in tvEmpty only
                // when the list is empty. currentPage is not advanced, so the next scroll asks for
                // the same page again.
                val body = "HTTP=" + response.code() + " body=" + (response.body()?.message ?: "空")
                Log.e("RejectedApps", "failed: $body")
                if (adapter.itemCount == 0) { binding.tvEmpty.visibility = View.VISIBLE; binding.tvEmpty.text = "加载失败：$body" }
            }
        }
    }

    private fun createAdapter(): RejectedAppAdapter = RejectedAppAdapter { app ->
        val b = Bundle().apply {
            putString("appId", app.id)
            putString("appName", app.name)
            // A missing icon URL, version or short description is passed as an empty string, while
            // rejectReason is passed as is.
            putString("appIconUrl", app.iconUrl ?: "")
            putString("rejectReason", app.rejectReason)
            putString("version", app.version ?: "")
            putString("shortDesc", app.shortDesc ?: "")
        }
        findNavController().navigate(R.id.action_rejectedAppsFragment_to_rejectedAppDetailFragment, b)
    }

    private fun loadMore() {
        if (hasMore && !loading) loadRejected()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the fragment does not keep the destroyed view alive.
        _binding = null
    }
}
