/*
 * Shows a single form that toggles between signing in and registering, and passes the entered
 * credentials to AuthManager. The mode flag sets the labels and hides the username field for
 * sign-in. The button validates input and then calls login or register. Their callbacks return to
 * the UI thread, toast the result and navigate up on success.
 */
package com.eltetor.zhshop.ui.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.eltetor.zhshop.databinding.FragmentLoginBinding
import com.eltetor.zhshop.util.AuthManager
import com.eltetor.zhshop.util.DialogHelper

class LoginFragment : Fragment() {

  private var _binding: FragmentLoginBinding? = null
  /**
   * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
   */
  private val binding get() = _binding!!
  private lateinit var auth: AuthManager
  /**
   * True means sign-in and false means registration; the switch text flips it.
   */
  private var isLoginMode = true

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    _binding = FragmentLoginBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Assigned here, before any click can reach handleAction, because that method reads this
    // lateinit field.
    auth = AuthManager.getInstance(requireContext())

    updateUI()

    binding.tvSwitch.setOnClickListener {
      isLoginMode = !isLoginMode
      updateUI()
    }

    binding.btnAction.setOnClickListener { handleAction() }
  }

  private fun updateUI() {
    binding.tvTitle.text = if (isLoginMode) "登录以同步你的应用与评论" else "创建你的 ZHShop 账号"

    binding.etUsername.visibility = if (isLoginMode) View.GONE else View.VISIBLE
    binding.btnAction.setButtonText(if (isLoginMode) "立即登录" else "注册账号")
    binding.tvSwitch.text = if (isLoginMode) "还没有账号？立即注册" else "已有账号？直接登录"
  }

  private fun handleAction() {
    val ctx = requireContext()
    val email = binding.etEmail.text.toString().trim()
    val pass = binding.etPassword.text.toString()
    val username = binding.etUsername.text.toString().trim()
    // Username is not checked, so registration can proceed with it blank.
    if (email.isEmpty() || pass.isEmpty()) {
      DialogHelper.toastWarn(ctx, "请填写完整信息")
      return
    }

    if (isLoginMode) {
      auth.login(email, pass) { res ->
        activity?.runOnUiThread {
          // The callback may arrive after the fragment has left its activity, so nothing runs
          // then.
          if (!isAdded) return@runOnUiThread
          res
            .onSuccess {
              DialogHelper.toastSuccess(ctx, "登录成功，欢迎回来 ${it.user.username}")
              // Any exception from navigating is dropped, so the success toast still stands.
              runCatching { findNavController().navigateUp() }
            }
            .onFailure { DialogHelper.toastError(ctx, it.message ?: "登录失败") }
        }
      }
    } else {
      auth.register(email, pass, username) { res ->
        activity?.runOnUiThread {
          if (!isAdded) return@runOnUiThread
          res
            .onSuccess {
              DialogHelper.toastSuccess(ctx, "注册成功！")
              runCatching { findNavController().navigateUp() }
            }
            .onFailure { DialogHelper.toastError(ctx, it.message ?: "注册失败") }
        }
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }
}
