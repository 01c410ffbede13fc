/*
 * Edit screen for the signed-in user's nickname and bio. onCreate binds the views, attaches
 * listeners, and fills the fields from cached values. It then asks AuthManager for the current
 * user, which fills only fields still blank and sets the account labels. Saving trims the input,
 * locks the button and passes name, avatar and bio to updateProfile. AuthManager callbacks are
 * moved onto the UI thread before they touch any view.
 */
package com.eltetor.zhshop

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.AuthUser
import com.eltetor.zhshop.widget.SpringToast

class EditProfileActivity : BaseActivity() {

    private lateinit var authManager: AuthManager

    private lateinit var btnBack: ImageView
    private lateinit var tvRoleBadge: TextView
    private lateinit var editUsername: EditText
    private lateinit var tvUsernameCount: TextView
    private lateinit var editBio: EditText
    private lateinit var tvBioCount: TextView
    private lateinit var tvAccountEmail: TextView
    private lateinit var tvAccountId: TextView
    private lateinit var btnSave: TextView

    /**
     * Set only by a successful fetch. While it is null, saving falls back to the cached avatar
     * URL, then to an empty string.
     */
    private var currentUser: AuthUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        authManager = AuthManager(this)

        // This order is required: the lateinit views must be bound before listeners or text use
        // them. The cached text must be in place before the fetch, which only fills blank fields.
        initViews()
        setupListeners()
        populateUserData()
        fetchLatestUserProfile()
    }

    override fun onResume() {
        super.onResume()
        // Any exception from styling is swallowed so resuming never fails. The style is reapplied
        // on every resume.
        kotlin.runCatching {
            findViewById<View>(android.R.id.content)?.let {
                CardStyleManager.applyToViewTree(it)
            }
        }
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvRoleBadge = findViewById(R.id.tvRoleBadge)
        editUsername = findViewById(R.id.editUsername)
        tvUsernameCount = findViewById(R.id.tvUsernameCount)
        editBio = findViewById(R.id.editBio)
        tvBioCount = findViewById(R.id.tvBioCount)
        tvAccountEmail = findViewById(R.id.tvAccountEmail)
        tvAccountId = findViewById(R.id.tvAccountId)
        btnSave = findViewById(R.id.btnSave)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        editUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val len = s?.length ?: 0
                // Runs after every change, including setText calls made in code. A 7-character
                // name shows "7/20".
                tvUsernameCount.text = "$len/20"
            }
        })

        editBio.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val len = s?.length ?: 0
                tvBioCount.text = "$len/150"
            }
        })

        btnSave.setOnClickListener {
            saveUserProfile()
        }
    }

    private fun populateUserData() {
        val cachedName = authManager.getCachedUsername() ?: ""
        val cachedBio = authManager.getCachedBio() ?: ""

        editUsername.setText(cachedName)
        if (cachedName.isNotEmpty()) {
            // Puts the cursor after the prefilled name.
            editUsername.setSelection(cachedName.length)
        }
        tvUsernameCount.text = "${cachedName.length}/20"

        editBio.setText(cachedBio)
        tvBioCount.text = "${cachedBio.length}/150"
    }

    private fun fetchLatestUserProfile() {
        // Without an access token the screen shows guest labels and makes no network request.
        if (authManager.getAccessToken() == null) {
            tvRoleBadge.text = "游客"
            tvAccountEmail.text = "未登录"
            tvAccountId.text = "游客模式"
            return
        }

        authManager.fetchCurrentUser({ user ->
            runOnUiThread {
                currentUser = user

                val nickname = user.username?.takeIf { it.isNotBlank() } 
                    ?: authManager.getCachedUsername() 
                    ?: user.email?.substringBefore('@') 
                    ?: ""
                
                val bio = user.bio?.takeIf { it.isNotBlank() } ?: authManager.getCachedBio() ?: ""

                // Fields only get filled when blank, so cached or already typed text is never
                // overwritten.
                if (editUsername.text.isNullOrBlank()) {
                    if (nickname.isNotBlank()) {
                        editUsername.setText(nickname)
                        editUsername.setSelection(nickname.length)
                        tvUsernameCount.text = "${nickname.length}/20"
                    }
                }

                if (editBio.text.isNullOrBlank()) {
                    if (bio.isNotBlank()) {
                        editBio.setText(bio)
                        tvBioCount.text = "${bio.length}/150"
                    }
                }

                tvAccountEmail.text = user.email?.takeIf { it.isNotBlank() } ?: "已授权绑定"
                // Without an id, a number is shown that is derived from the clock. For example,
                // 123456789 % 100000 gives "ZH-23456", so it can differ on each fetch.
                tvAccountId.text = user.id?.takeIf { it.isNotBlank() } ?: "ZH-${System.currentTimeMillis() % 100000}"

                // The role match ignores case. Unknown roles use the server's roleLabel, then the
                // default label.
                val roleLabel = when (user.role?.lowercase()) {
                    "admin" -> "管理员"
                    "developer" -> "开发者"
                    "vip" -> "VIP 赞助者"
                    else -> user.roleLabel ?: "普通用户"
                }
                tvRoleBadge.text = roleLabel
            }
        }, { _ ->
            runOnUiThread {
                // The error is ignored; generic logged-in placeholders are shown instead.
                tvAccountEmail.text = "已登录"
                tvAccountId.text = "ZH-User"
                tvRoleBadge.text = "普通用户"
            }
        })
    }

    private fun saveUserProfile() {
        val newUsername = editUsername.text.toString().trim()
        val newBio = editBio.text.toString().trim()

        // Trimming means a whitespace-only name is rejected, while an empty bio is allowed.
        if (newUsername.isEmpty()) {
            Toast.makeText(this, "用户名/昵称不能为空", Toast.LENGTH_SHORT).show()
            editUsername.requestFocus()
            return
        }

        // Locked so that repeated taps cannot send several requests while one is pending.
        btnSave.isEnabled = false
        btnSave.text = "正在保存资料..."

        // The avatar is not editable here, so the known value is sent back unchanged.
        val currentAvatar = currentUser?.avatarUrl ?: authManager.getCachedAvatarUrl() ?: ""
        authManager.updateProfile(newUsername, currentAvatar, newBio, { _ ->
            runOnUiThread {
                btnSave.isEnabled = true
                btnSave.text = "保存个人资料"
                SpringToast.show(this, "个人资料修改成功！")
                // RESULT_OK tells the launching screen that the profile was saved before this one
                // closes.
                setResult(RESULT_OK)
                finish()
            }
        }, { error ->
            runOnUiThread {
                // On failure the button is restored and the error text from AuthManager is shown,
                // and the screen stays open for another try.
                btnSave.isEnabled = true
                btnSave.text = "保存个人资料"
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
