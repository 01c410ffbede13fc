/*
 * Shows the apps inside one list. onViewCreated wires the back button and an AppAdapter whose taps
 * open app detail, then calls loadDetail. loadDetail fetches the list through AppRepository in a
 * coroutine bound to the view lifecycle, turns each item's AppDetail into an App with toApp, and
 * submits the result to the adapter. Errors, failed responses and empty results are all reported
 * in tvEmpty. The binding exists only between onCreateView and onDestroyView, and the coroutine
 * runs inside that window.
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
import com.eltetor.zhshop.data.model.App
import com.eltetor.zhshop.data.model.AppDetail
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.databinding.FragmentAppListDetailBinding
import com.eltetor.zhshop.ui.home.AppAdapter
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 清单详情：展示清单内的应用列表。
 */
class AppListDetailFragment : Fragment() {

    private var _binding: FragmentAppListDetailBinding? = null
    /**
     * Non-null accessor; it throws if used before onCreateView or after onDestroyView has cleared
     * the backing field.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated before loadDetail runs, and loadDetail submits into it.
     */
    private lateinit var adapter: AppAdapter

    /**
     * Read once, on first access; a missing argument becomes an empty string, which loadDetail
     * treats as a missing ID.
     */
    private val listId: String by lazy { arguments?.getString("listId").orEmpty() }
    private val listName: String by lazy { arguments?.getString("listName").orEmpty() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAppListDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnBack.setOnClickListener {
            findNavController().popBackStack()
        }
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        // A tapped app's id is passed to appDetailFragment under the key "appId".
        adapter = AppAdapter { app ->
            val b = Bundle().apply { putString("appId", app.id) }
            findNavController().navigate(R.id.appDetailFragment, b)
        }
        binding.rvApps.layoutManager = LinearLayoutManager(requireContext())
        binding.rvApps.adapter = adapter

        ZHAnimator.cascade(binding.root, requireContext())
        // Runs after the adapter is attached, so the fetched list has somewhere to go.
        loadDetail()
    }

    private fun loadDetail() {
        // With no "listId" argument, the message is shown and no request is made; the progress bar
        // is never made visible.
        if (listId.isBlank()) {
            binding.tvEmpty.visibility = View.VISIBLE
            binding.tvEmpty.text = "清单 ID 缺失"
            return
        }
        binding.pbLoading.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        // The view-lifecycle scope cancels this coroutine when the view is destroyed, so the
        // binding is not touched after it is nulled.
        viewLifecycleOwner.lifecycleScope.launch {
            val response = try {
                AppRepository.getInstance().getAppListDetail(listId)
            } catch (e: Exception) {
                // Cancellation is rethrown so it propagates instead of being shown as a load error
                // on a view that is going away.
                if (e is CancellationException) throw e
                Log.e("AppListDetail", "failed", e)
                binding.pbLoading.visibility = View.GONE
                binding.tvEmpty.visibility = View.VISIBLE
                binding.tvEmpty.text = "加载失败：${e.message}"
                return@launch
            }
            if (response.isSuccessful) {
                val items = response.body()?.data?.items.orEmpty()
                // Items without an app are dropped; for example, 5 items with 2 null apps give 3
                // rows.
                val apps = items.mapNotNull { it.app?.toApp() }
                Log.d("AppListDetail", "success: ${apps.size} apps")
                adapter.submitList(apps)
                binding.pbLoading.visibility = View.GONE
                // tvEmpty was hidden before the request, so it only reappears when nothing is left
                // to show.
                if (apps.isEmpty()) {
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = "该清单暂无应用"
                }
            } else {
                val code = response.code()
                // Falls back to "空" when no body was parsed, giving text such as "HTTP=404
                // body=空".
                val body = response.body()?.message ?: "空"
                val msg = "HTTP=$code body=$body"
                Log.e("AppListDetail", "failed: $msg")
                binding.pbLoading.visibility = View.GONE
                binding.tvEmpty.visibility = View.VISIBLE
                binding.tvEmpty.text = "加载失败：$msg"
            }
        }
    }

    /**
     * Copies the fields one-to-one from AppDetail into the App type that AppAdapter displays.
     */
    private fun com.eltetor.zhshop.data.model.AppDetail.toApp() = App(
        id = id, name = name, version = version, iconUrl = iconUrl,
        description = description, shortDesc = shortDesc,
        downloadCount = downloadCount, avgRating = avgRating,
        ratingCount = ratingCount, categoryId = categoryId,
        category = category, packageUrl = packageUrl, packageSize = packageSize
    )

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view hierarchy; any later binding access throws.
        _binding = null
    }
}
