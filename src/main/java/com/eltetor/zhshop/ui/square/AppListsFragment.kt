/*
 * Lists all app lists with pull-to-refresh. The first load and every refresh go through loadLists,
 * which fetches from AppRepository in a view-lifecycle coroutine and submits the result to
 * AppListAdapter. Tapping a list opens the detail screen with the "listId" and "listName" keys
 * that AppListDetailFragment reads. Every outcome of the request hides the progress bar and stops
 * the refresh spinner.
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
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.databinding.FragmentAppListsBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 应用清单列表。
 */
class AppListsFragment : Fragment() {

    private var _binding: FragmentAppListsBinding? = null
    /**
     * Valid only while the view exists; it throws outside onCreateView to onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Created in onViewCreated before the first loadLists call submits into it.
     */
    private lateinit var adapter: AppListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAppListsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnBack.setOnClickListener {
            findNavController().popBackStack()
        }
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        adapter = AppListAdapter { list ->
            val b = Bundle().apply {
                // This key name must match what AppListDetailFragment reads, or the detail screen
                // reports a missing ID.
                putString("listId", list.id)
                putString("listName", list.name)
            }
            findNavController().navigate(R.id.appListDetailFragment, b)
        }
        binding.rvLists.layoutManager = LinearLayoutManager(requireContext())
        binding.rvLists.adapter = adapter

        // ARGB hex literals are Long in Kotlin, so toInt() produces the color ints that the
        // spinner expects.
        binding.srlRefresh.setColorSchemeColors(0xFFFF6B6B.toInt(), 0xFFE84545.toInt())
        binding.srlRefresh.setOnRefreshListener { loadLists() }
        ZHAnimator.cascade(binding.root, requireContext())

        // The initial load runs without the pull spinner, so only pbLoading shows progress.
        loadLists()
    }

    private fun loadLists() {
        // Hiding tvEmpty first clears any message left by a previous load or refresh.
        binding.pbLoading.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            val response = try {
                AppRepository.getInstance().getAppLists()
            } catch (e: Exception) {
                // Cancellation from the view being destroyed is rethrown rather than reported as a
                // failure.
                if (e is CancellationException) throw e
                Log.e("AppLists", "failed", e)
                binding.pbLoading.visibility = View.GONE
                binding.srlRefresh.isRefreshing = false
                binding.tvEmpty.visibility = View.VISIBLE
                binding.tvEmpty.text = "加载失败：${e.message}"
                return@launch
            }
            if (response.isSuccessful) {
                // A missing body or data yields an empty list, which leads to the "暂无清单" message.
                val list = response.body()?.data?.list.orEmpty()
                Log.d("AppLists", "success: ${list.size} lists, first=${list.firstOrNull()?.name}")
                adapter.submitList(list)
                binding.pbLoading.visibility = View.GONE
                // Resets the spinner started by a pull; during the first load it is already off.
                binding.srlRefresh.isRefreshing = false
                if (list.isEmpty()) {
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = "暂无清单"
                }
            } else {
                val code = response.code()
                // Falls back to "空" when no body was parsed, for example "HTTP=500 body=空".
                val body = response.body()?.message ?: "空"
                val msg = "HTTP=$code body=$body"
                Log.e("AppLists", "failed: $msg")
                binding.pbLoading.visibility = View.GONE
                binding.srlRefresh.isRefreshing = false
                binding.tvEmpty.visibility = View.VISIBLE
                binding.tvEmpty.text = "加载失败：$msg"
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy so the fragment holds no references to it while on the back
        // stack.
        _binding = null
    }
}
