/*
 * Runs app searches: a keyword typed in the text field, or passed as the "query" argument, goes to
 * HomeViewModel.fetchApps, whose apps, loading and error LiveData drive the results list, progress
 * bar and error toasts. Tapping a result navigates to the app detail screen with that app's id.
 * The view binding exists only between onCreateView and onDestroyView.
 */
package com.eltetor.zhshop.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.model.App
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.databinding.FragmentSearchBinding
import com.eltetor.zhshop.ui.home.AppAdapter
import com.eltetor.zhshop.ui.home.HomeViewModel
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.SystemBarInsets

class SearchFragment : Fragment() {

    private var _binding: FragmentSearchBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView has cleared _binding.
     */
    private val binding get() = _binding!!
    private lateinit var appAdapter: AppAdapter

    private val viewModel: HomeViewModel by viewModels {
        val repository = AppRepository(RetrofitClient.apiService)
        HomeViewModel.Factory(repository)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before observeViewModel runs, since the apps observer uses
        // appAdapter, a lateinit that throws if uninitialized.
        setupRecyclerView()
        setupSearch()
        observeViewModel()
        ZHAnimator.cascade(binding.root, requireContext())

        // Runs a search right away when a query was passed in the arguments
        arguments?.getString("query")?.let {
            // Unlike a typed query, this argument is searched untrimmed, and even when it is an
            // empty string.
            binding.etSearchQuery.setText(it)
            viewModel.fetchApps(keyword = it)
        }

        binding.btnBack?.setOnClickListener {
            findNavController().navigateUp()
        }
        binding.btnBack?.let { SystemBarInsets.applyStatusBarTopInset(it) }
    }

    private fun setupRecyclerView() {
        appAdapter = AppAdapter { app ->
            val action = SearchFragmentDirections.actionSearchFragmentToAppDetailFragment(app.id)
            findNavController().navigate(action)
        }

        binding.rvSearchResults.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = appAdapter
        }
    }

    private fun setupSearch() {
        // Returns true for every editor action, consuming it even when no search is made; for
        // example, "  " trims to "" and is ignored.
        binding.etSearchQuery.setOnEditorActionListener { _, _, _ ->
            val query = binding.etSearchQuery.text.toString().trim()
            if (query.isNotEmpty()) {
                viewModel.fetchApps(keyword = query)
            }
            true
        }
    }

    private fun observeViewModel() {
        // Observers are tied to viewLifecycleOwner, so they stop before onDestroyView nulls the
        // binding; a null list is shown as empty and reveals the empty-state text.
        viewModel.apps.observe(viewLifecycleOwner) { apps ->
            appAdapter.submitList(apps ?: emptyList())
            binding.tvEmptySearch.visibility = if (apps.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }

        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let { DialogHelper.toastError(requireContext(), it) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
