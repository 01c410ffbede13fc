/*
 * Shows the signed-in user's profile on a wearable list and offers logout, login, profile editing
 * and password change. onCreate builds the adapter first and then loads the profile. The profile
 * is loaded by showing the cached user at once, then replacing it with the server copy and adding
 * the public profile when that arrives. Network callbacks switch to the main thread before
 * touching the adapter, toasts or dialogs. Each resume applies the list style again and reloads
 * the profile, so changes made on other screens appear on return.
 */
package com.eltetor.zhshop

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.wear.widget.WearableRecyclerView
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NotificationScheduler
import com.eltetor.zhshop.api.SocialApi
import com.eltetor.zhshop.model.AuthUser
import com.eltetor.zhshop.ui.ProfileAdapter

class ProfileActivity : BaseActivity() {

    /**
     * Created in onCreate and used for the token, the cached user and every remote call on this
     * screen.
     */
    private lateinit var authManager: AuthManager
    private lateinit var recyclerView: WearableRecyclerView
    /**
     * Assigned in setupRecyclerView; fetchUserProfile writes to it, so setupRecyclerView must run
     * first.
     */
    private lateinit var adapter: ProfileAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        authManager = AuthManager(this)

        recyclerView = findViewById(R.id.profileRecyclerView)
        // The order matters: fetchUserProfile calls into the adapter, which only exists after
        // setupRecyclerView has run.
        setupRecyclerView()
        fetchUserProfile()
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)

        adapter = ProfileAdapter(
            onLogoutClick = {
                authManager.logoutRemote { msg ->
                    runOnUiThread {
                        // Runs only after the remote logout reports back: scheduled notifications
                        // are cancelled, the returned message is shown, then the screen closes.
                        NotificationScheduler.cancel(this)
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            },
            onLoginClick = {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            },
            onEditProfileClick = {
                // Navigate to editable profile
                startActivity(Intent(this, EditProfileActivity::class.java))
            },
            onChangePasswordClick = {
                showChangePasswordDialog()
            }
        )
        recyclerView.adapter = adapter

        // Fills the list from the cache straight away so a signed-in user does not see an empty
        // profile while the network fetch is in flight.
        if (authManager.isLoggedIn()) {
            adapter.setUserInfo(authManager.getCachedUser())
        }
    }

    private fun fetchUserProfile() {
        // Without an access token the adapter gets null, which is its signed-out state, and no
        // request is made.
        if (authManager.getAccessToken() == null) {
            adapter.setUserInfo(null)
            return
        }
        val cachedUser = authManager.getCachedUser()
        if (cachedUser != null) {
            adapter.setUserInfo(cachedUser)
        }

        authManager.fetchCurrentUser(
            onSuccess = { user ->
                runOnUiThread {
                    adapter.setUserInfo(user)
                    // The public profile is requested only when the fetched user has a non-null
                    // id; a failed public-profile call is ignored and the basic info stays.
                    user?.id?.let { uid ->
                        SocialApi.getUserPublicProfile(this, uid) { result ->
                            result.onSuccess { profile ->
                                runOnUiThread { adapter.setPublicProfile(profile) }
                            }
                        }
                    }
                }
            },
            onError = { errMsg ->
                runOnUiThread {
                    // If the token has been cleared by now, the screen switches to signed-out.
                    // Otherwise an error toast appears only when there is no cached user on
                    // screen, so a failed refresh over cached data stays silent.
                    if (authManager.getAccessToken() == null) {
                        adapter.setUserInfo(null)
                    } else if (authManager.getCachedUser() == null) {
                        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }

    private fun showEditProfileDialog(currentUser: AuthUser?) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_profile, null)
        val etUsername = dialogView.findViewById<EditText>(R.id.editUsername)
        val etAvatarUrl = dialogView.findViewById<EditText>(R.id.editAvatarUrl)
        val etBio = dialogView.findViewById<EditText>(R.id.editBio)
        val btnCancel = dialogView.findViewById<View>(R.id.btnCancel) as android.widget.Button
        val btnSave = dialogView.findViewById<View>(R.id.btnSave) as android.widget.Button

        // Picks the first usable name: the user's non-blank username, then the cached username,
        // then the part of the email before '@', else an empty string. For example, a blank
        // username with no cached name and an email whose local part is ab gives ab.
        val initialUsername = currentUser
            .takeIf { !it?.username.isNullOrBlank() }
            ?.username
            ?: authManager.getCachedUsername()
            ?: currentUser?.email?.substringBefore('@').orEmpty()
        etUsername.setText(initialUsername)
        if (initialUsername.isNotEmpty()) {
            // Puts the cursor after the prefilled name so the user can keep typing.
            etUsername.setSelection(initialUsername.length)
        }
        etAvatarUrl.setText(
            currentUser?.avatarUrl?.takeIf { it.isNotBlank() }
                ?: authManager.getCachedAvatarUrl().orEmpty()
        )
        etBio.setText(
            currentUser?.bio?.takeIf { it.isNotBlank() }
                ?: authManager.getCachedBio().orEmpty()
        )

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // Clears the default window background so only the inflated layout's own drawing is
        // visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            val newName = etUsername.text.toString().trim()
            val newAvatarUrl = etAvatarUrl.text.toString().trim()
            val newBio = etBio.text.toString().trim()
            // The name is trimmed first, so a name of only spaces is rejected here. Avatar URL and
            // bio may be empty.
            if (newName.isEmpty()) {
                Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button is disabled while the request runs so repeated taps do not send it again;
            // onError turns it back on.
            btnSave.isEnabled = false
            btnSave.text = "保存中..."

            authManager.updateProfile(
                username = newName,
                avatarUrl = newAvatarUrl,
                bio = newBio,
                onSuccess = { updatedUser ->
                    runOnUiThread {
                        dialog.dismiss()
                        adapter.setUserInfo(updatedUser)
                        Toast.makeText(this, "个人资料已更新", Toast.LENGTH_SHORT).show()
                        // Fetches the profile again after a save so the cache and the public
                        // profile match the server, not only the returned user.
                        fetchUserProfile()
                    }
                },
                onError = { errMsg ->
                    runOnUiThread {
                        btnSave.isEnabled = true
                        btnSave.text = "保存"
                        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }

        dialog.show()
    }

    private fun showChangePasswordDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null)
        val etNewPassword = dialogView.findViewById<EditText>(R.id.newPasswordInput)
        val etConfirmPassword = dialogView.findViewById<EditText>(R.id.confirmPasswordInput)
        val btnCancel = dialogView.findViewById<View>(R.id.btnCancel) as android.widget.Button
        val btnConfirm = dialogView.findViewById<View>(R.id.btnConfirm) as android.widget.Button

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            val newPassword = etNewPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()
            // The check runs after trimming, so outer spaces do not count: " abc12 " becomes
            // "abc12", five characters, and is rejected.
            if (newPassword.length < 6) {
                Toast.makeText(this, "新密码长度至少需要 6 位", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newPassword != confirmPassword) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Same guard against repeated submits as the profile save; the button label is put
            // back only on error, since success closes the dialog.
            btnConfirm.isEnabled = false
            btnConfirm.text = "提交中..."
            authManager.changePassword(
                newPassword = newPassword,
                onSuccess = { msg ->
                    runOnUiThread {
                        dialog.dismiss()
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                },
                onError = { errMsg ->
                    runOnUiThread {
                        btnConfirm.isEnabled = true
                        btnConfirm.text = "确认修改"
                        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Style is reapplied on every return to the foreground, but only once the list view has
        // been assigned.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        // On first start this runs right after the call in onCreate. On later resumes it reflects
        // changes such as signing in on LoginActivity or editing on EditProfileActivity.
        fetchUserProfile()
    }
}
