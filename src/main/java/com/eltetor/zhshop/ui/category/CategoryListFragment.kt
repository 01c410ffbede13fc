/*
 * Shows categories in a four-column grid, fed by a fragment-scoped HomeViewModel built over the
 * shared API service. onViewCreated wires the back button, the adapter and the LiveData observers
 * before calling fetchCategories, so the observers are registered before loading begins. Each
 * setup step runs in its own runCatching, so a failing step is logged and the later ones still
 * run. The binding exists only between onCreateView and onDestroyView.
 */
package com.eltetor.zhshop.ui.category

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.databinding.FragmentCategoryListBinding
import com.eltetor.zhshop.ui.home.CategoryAdapter
import com.eltetor.zhshop.ui.home.HomeViewModel
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.SystemBarInsets

/**
 * Grid of all categories. Tapping a category opens its category page;
 * the "all" entry navigates back instead.
 */
class CategoryListFragment : Fragment() {

    /**
     * Set to null in onDestroyView so the fragment does not hold the destroyed view tree.
     */
    private var _binding: FragmentCategoryListBinding? = null
    /**
     * Yields null whenever no view exists, so callers use ?. or return early instead of throwing.
     */
    private val binding get() = _binding

    /**
     * Assigned in setupRecycler; if that step fails, the observer's submitList throws, and that
     * error is caught and logged.
     */
    private lateinit var categoryAdapter: CategoryAdapter
    /**
     * The factory supplies the repository the ViewModel needs; the instance survives configuration
     * changes of this fragment.
     */
    private val viewModel: HomeViewModel by viewModels {
        HomeViewModel.Factory(AppRepository(RetrofitClient.apiService))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // An inflation error is logged and null is returned, leaving the fragment without a view
        // rather than crashing.
        return runCatching {
            _binding = FragmentCategoryListBinding.inflate(inflater, container, false)
            binding?.root
        }.onFailure { Log.e("CategoryListFrag", "onCreateView failed", it) }.getOrNull()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        runCatching { setupToolbar() }.onFailure { Log.e("CategoryListFrag", "toolbar", it) }
        runCatching { setupRecycler() }.onFailure { Log.e("CategoryListFrag", "recycler", it) }
        runCatching { observe() }.onFailure { Log.e("CategoryListFrag", "observe", it) }
        binding?.let { ZHAnimator.cascade(it.root, requireContext()) }
        viewModel.fetchCategories()
    }

    private fun setupToolbar() {
        binding?.btnBack?.setOnClickListener {
            findNavController().navigateUp()
        }
        binding?.btnBack?.let { SystemBarInsets.applyStatusBarTopInset(it) }
    }

    private fun setupRecycler() {
        val b = binding ?: return
        val ctx = context ?: return
        categoryAdapter = CategoryAdapter { category ->
            runCatching {
                if (category.id == "all") {
                    // "All" pops back instead of opening a single category
                    findNavController().navigateUp()
                } else {
                    // The generated action carries both the category id and its display name as
                    // arguments.
                    val action = CategoryListFragmentDirections
                        .actionCategoryListFragmentToCategoryFragment(category.id, category.name)
                    findNavController().navigate(action)
                }
            }.onFailure { Log.e("CategoryListFrag", "category click", it) }
        }
        b.rvCategories?.apply {
            // Four categories per row.
            layoutManager = GridLayoutManager(ctx, 4)
            adapter = categoryAdapter
        }
    }

    private fun observe() {
        val b = binding ?: return
        viewModel.categories.observe(viewLifecycleOwner) { list ->
            runCatching {
                // A null emission is treated as empty, which shows the empty-state text.
                val safe = list ?: emptyList()
                categoryAdapter.submitList(safe)
                b.tvEmpty?.visibility = if (safe.isEmpty()) View.VISIBLE else View.GONE
                // Any arriving list hides the spinner, even before isLoading reports false.
                b.pbLoading?.visibility = View.GONE
            }.onFailure { Log.e("CategoryListFrag", "categories observer", it) }
        }
        // Only an explicit true shows the spinner; false or null hides it.
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            b.pbLoading?.visibility = if (loading == true) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
