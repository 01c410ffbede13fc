/*
 * Shows community users in a vertical list, fetched from CommunityRepository with the app's
 * AuthManager instance. Loading runs once when the view is created and again on each tap of the
 * refresh button. Tapping a row navigates, through the parent fragment's NavController, to the
 * user profile screen with that user's id.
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
import com.eltetor.zhshop.data.model.CommunityUser
import com.eltetor.zhshop.data.repository.CommunityRepository
import com.eltetor.zhshop.databinding.FragmentUserSquareBinding
import com.eltetor.zhshop.util.AuthManager
import kotlinx.coroutines.launch

/**
 * 用户广场 Tab
 */
class UserSquareFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, so the binding getter throws if it is
     * used outside that window.
     */
    private var _binding: FragmentUserSquareBinding? = null
    private val binding get() = _binding!!
    private lateinit var userAdapter: UserAdapter
    /**
     * This list is handed to the adapter at setup, and loads refill it in place rather than
     * replacing it.
     */
    private val users = mutableListOf<CommunityUser>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentUserSquareBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        loadUsers()
        binding.btnRefresh.setOnClickListener { loadUsers() }
    }

    private fun setupRecyclerView() {
        userAdapter = UserAdapter(users) { user ->
            // 点击用户跳转到个人空间
            val bundle = Bundle().apply { putString("userId", user.id) }
            // The action id belongs to the parent's graph destination, so this fragment must sit
            // inside a parent fragment, or requireParentFragment throws IllegalStateException.
            requireParentFragment().findNavController()
                .navigate(R.id.action_communityFragment_to_userProfileFragment, bundle)
        }
        binding.rvUsers.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = userAdapter
        }
    }

    private fun loadUsers() {
        val authManager = AuthManager.getInstance(requireContext())
        // The coroutine is launched in the view lifecycle scope, so it is cancelled when the view
        // is destroyed rather than running on past it.
        viewLifecycleOwner.lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE
            // On success the list is cleared and refilled, and the empty label shows only for zero
            // users. On failure the old list is kept, a toast shows the error message, and the
            // empty label is shown.
            CommunityRepository.getUsers(authManager).fold(
                onSuccess = { data ->
                    binding.progressBar.visibility = View.GONE
                    users.clear()
                    users.addAll(data.list)
                    userAdapter.notifyDataSetChanged()
                    binding.tvEmpty.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
                },
                onFailure = { e ->
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(context, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    binding.tvEmpty.visibility = View.VISIBLE
                }
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the destroyed view hierarchy is not kept alive by the
        // fragment.
        _binding = null
    }
}
