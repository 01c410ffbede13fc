/*
 * Shows one collection. The screen reads collectionId from its arguments, leaves at once if it is
 * missing, then wires the back button and app list before loading details. The load runs in the
 * view lifecycle scope and shows a progress bar around the repository call. On success it fills
 * the header and hands the apps to the adapter; on failure it shows an error toast. Tapping an app
 * opens its detail screen, with the app's slug passed as appId.
 */
package com.eltetor.zhshop.ui.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.repository.CommunityRepository
import com.eltetor.zhshop.databinding.FragmentCollectionDetailBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.ZHToast
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.launch

class CollectionDetailFragment : Fragment() {

    private var _binding: FragmentCollectionDetailBinding? = null
    /**
     * This non-null accessor is valid only between onCreateView and onDestroyView; it throws once
     * _binding is cleared.
     */
    private val binding get() = _binding!!

    private lateinit var appAdapter: CollectionAppAdapter
    private var collectionId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCollectionDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing or empty id pops the back stack and returns before any setup, so neither
        // setupUI nor the load runs without an id.
        collectionId = arguments?.getString("collectionId") ?: ""
        if (collectionId.isEmpty()) {
            findNavController().popBackStack()
            return
        }

        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)
        // 级联入场动画
        ZHAnimator.cascade(binding.root, requireContext())

        // setupUI must run first because it initializes the lateinit appAdapter that the load's
        // success branch submits to.
        setupUI()
        loadCollectionDetail()
    }

    private fun setupUI() {
        binding.btnBack.setOnClickListener {
            findNavController().popBackStack()
        }

        // 设置应用列表
        appAdapter = CollectionAppAdapter { app ->
            // 点击应用项跳转到应用详情
            val bundle = Bundle().apply {
                putString("appId", app.slug)
            }
            findNavController().navigate(R.id.appDetailFragment, bundle)
        }
        binding.rvApps.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = appAdapter
        }
    }

    private fun loadCollectionDetail() {
        // The coroutine is scoped to the view lifecycle, so it is cancelled together with the
        // view.
        viewLifecycleOwner.lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE

            val result = CommunityRepository.getCollectionDetail(collectionId)
            binding.progressBar.visibility = View.GONE
            result.onSuccess { response ->
                binding.tvCollectionTitle.text = response.title
                binding.tvCreator.text = "创建者: ${response.creatorName ?: "未知"}"
                binding.tvStats.text = "${response.subscriptionCount} 订阅"
                // 显示标签
                val tagsText = response.tags.joinToString(", ").ifBlank { "无标签" }
                binding.tvTags.text = tagsText
                
                // Items whose app is null are dropped rather than shown as empty rows.
                val apps = response.items.mapNotNull { it.app }
                appAdapter.submitList(apps)
            }.onFailure { e ->
                ZHToast.showError(requireContext(), "加载收藏夹详情失败: ${e.message}")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
