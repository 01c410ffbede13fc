/*
 * Signs the user in or up by email and password from one screen, and a tap on the toggle text
 * switches between the two modes. The isRegisterMode flag drives the screen: the button handler
 * reads it to choose login or register, and updateUiForMode rewrites the labels and password hint
 * to match. Both paths check the input, lock the button, show the loading view and call
 * AuthManager. The callback then restores the controls on the UI thread and, on success, schedules
 * notifications and closes; on failure it shows the error message in a toast.
 */
package com.eltetor.zhshop

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.NotificationScheduler
import com.eltetor.zhshop.widget.LoadingView

class LoginActivity : BaseActivity() {
    private lateinit var authManager: AuthManager
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var progressBar: LoadingView
    private lateinit var toggleMode: TextView
    private lateinit var titleText: TextView
    /**
     * The flag starts false, so the screen opens in login mode, and only the toggle listener
     * changes it.
     */
    private var isRegisterMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        authManager = AuthManager(this)
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        progressBar = findViewById(R.id.loginProgress)
        toggleMode = findViewById(R.id.toggleMode)
        titleText = findViewById(R.id.loginTitle)

        loginButton.setOnClickListener {
            if (isRegisterMode) {
                performRegister()
            } else {
                performLogin()
            }
        }

        toggleMode.setOnClickListener {
            isRegisterMode = !isRegisterMode
            updateUiForMode()
        }
    }

    /**
     * Only the texts change here, so any email and password already typed stay in place across a
     * mode switch.
     */
    private fun updateUiForMode() {
        if (isRegisterMode) {
            titleText.text = "注册 zhshop"
            loginButton.text = "立即注册"
            toggleMode.text = "已有账号？去登录"
            passwordInput.hint = "设置密码（至少 6 位）"
        } else {
            titleText.text = "登录 zhshop"
            loginButton.text = "立即登录"
            toggleMode.text = "还没有账号？去注册"
            passwordInput.hint = "登录密码"
        }
    }

    private fun performLogin() {
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show()
            return
        }
        // The button stays disabled while a request is pending, so a second tap cannot send it
        // again, and both callback outcomes turn it back on.
        loginButton.isEnabled = false
        progressBar.visibility = View.VISIBLE
        authManager.login(email, password) { result ->
            runOnUiThread {
                loginButton.isEnabled = true
                progressBar.visibility = View.GONE
                result.onSuccess {
                    NotificationScheduler.schedule(this)
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                    finish()
                }
                // exceptionOrNull is null on success, so each result shows exactly one toast.
                result.exceptionOrNull()?.let {
                    Toast.makeText(this, it.message ?: "登录失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun performRegister() {
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入邮箱和密码", Toast.LENGTH_SHORT).show()
            return
        }
        // The length is counted after trimming, so " 12345 " counts as 5 characters and is
        // refused.
        if (password.length < 6) {
            Toast.makeText(this, "密码至少 6 位", Toast.LENGTH_SHORT).show()
            return
        }
        loginButton.isEnabled = false
        progressBar.visibility = View.VISIBLE
        val username = email.substringBefore('@') // auto-generate username from email
        authManager.register(email, password, username) { result ->
            runOnUiThread {
                loginButton.isEnabled = true
                progressBar.visibility = View.GONE
                result.onSuccess {
                    NotificationScheduler.schedule(this)
                    Toast.makeText(this, "注册成功，已自动登录", Toast.LENGTH_SHORT).show()
                    finish()
                }
                result.exceptionOrNull()?.let {
                    Toast.makeText(this, it.message ?: "注册失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
