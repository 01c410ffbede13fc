package com.eltetor.zhshop

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.eltetor.zhshop.api.DeveloperAppApi
import com.eltetor.zhshop.api.OssUploadHelper
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.model.EditAppRequest
import java.io.File

/**
 * 编辑已上传应用的信息：名称、简介、开发者信息、图标（可选图片直传 OSS）、广告 / Root 标记。
 * 由 MyAppsActivity 以 EXTRA_APP_ID 与 EXTRA_APP_JSON 启动；保存成功后返回 RESULT_OK，列表随之刷新。
 */
class EditAppInfoActivity : BaseActivity() {

    private lateinit var inputAppName: EditText
    private lateinit var inputShortDesc: EditText
    private lateinit var inputDescription: EditText
    private lateinit var inputDevName: EditText
    private lateinit var inputDevEmail: EditText
    private lateinit var inputDevWebsite: EditText
    private lateinit var inputIconUrl: EditText
    private lateinit var iconPreviewContainer: FrameLayout
    private lateinit var btnPickIcon: Button
    private lateinit var switchHasAds: SwitchCompat
    private lateinit var switchRequiresRoot: SwitchCompat
    private lateinit var btnSave: Button

    private var appId: String = ""

    private val pickIconLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode != RESULT_OK || data == null) return@registerForActivityResult
        val path = data.getStringExtra(InternalFilePickerActivity.EXTRA_SELECTED_FILE_PATH)
        val uri = data.data
        Thread {
            val file = path?.let { File(it) } ?: uri?.let { OssUploadHelper.uriToTempFile(this, it, "edit_icon", ".png") }
            if (file != null) uploadIcon(file)
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_app_info)
        appId = intent.getStringExtra("EXTRA_APP_ID") ?: ""
        val app = intent.getStringExtra("EXTRA_APP_JSON")
            ?.let { runCatching { Gson().fromJson(it, AppItem::class.java) }.getOrNull() }

        inputAppName = findViewById(R.id.inputAppName)
        inputShortDesc = findViewById(R.id.inputShortDesc)
        inputDescription = findViewById(R.id.inputDescription)
        inputDevName = findViewById(R.id.inputDevName)
        inputDevEmail = findViewById(R.id.inputDevEmail)
        inputDevWebsite = findViewById(R.id.inputDevWebsite)
        inputIconUrl = findViewById(R.id.inputIconUrl)
        iconPreviewContainer = findViewById(R.id.iconPreviewContainer)
        btnPickIcon = findViewById(R.id.btnPickIcon)
        switchHasAds = findViewById(R.id.switchHasAds)
        switchRequiresRoot = findViewById(R.id.switchRequiresRoot)
        btnSave = findViewById(R.id.btnSaveAppInfo)

        findViewById<TextView>(R.id.editAppTitle).text = "编辑「${app?.name.orEmpty()}」"
        if (app != null) {
            inputAppName.setText(app.name)
            inputShortDesc.setText(app.shortDesc.orEmpty())
            inputDescription.setText(app.description.orEmpty())
            inputDevName.setText(app.developerName.orEmpty())
            inputDevEmail.setText(app.developerEmail.orEmpty())
            inputDevWebsite.setText(app.developerWebsite.orEmpty())
            inputIconUrl.setText(app.effectiveIconUrl.orEmpty())
            switchHasAds.isChecked = app.hasAds == true
            switchRequiresRoot.isChecked = app.requiresRoot == true
            showIconPreview(app.effectiveIconUrl)
        }

        btnPickIcon.setOnClickListener {
            pickIconLauncher.launch(FileSourceChooserActivity.createIntent(this, "选择应用图标", arrayOf("image/*")))
        }
        btnSave.setOnClickListener { save() }
    }

    private fun showIconPreview(url: String?) {
        iconPreviewContainer.removeAllViews()
        if (url.isNullOrBlank()) {
            iconPreviewContainer.visibility = View.GONE
            return
        }
        val image = ImageView(this)
        iconPreviewContainer.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        iconPreviewContainer.visibility = View.VISIBLE
        Glide.with(this).load(url).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(image)
    }

    /** 在后台线程直传图标，成功后把公开地址填入图标地址 */
    private fun uploadIcon(file: File) {
        try {
            val key = "icon/${appId.ifBlank { "app" }}_${System.currentTimeMillis()}.${file.extension.ifBlank { "png" }}"
            val sign = OssUploadHelper.requestOssSign(this, listOf(key to "application/octet-stream")).first()
            val result = OssUploadHelper.uploadFileToOssDetailed(file, sign.uploadUrl, sign.contentType)
            if (!result.isSuccess) throw RuntimeException(result.errorMessage ?: "HTTP ${result.statusCode}")
            runOnUiThread {
                inputIconUrl.setText(sign.publicUrl)
                showIconPreview(sign.publicUrl)
            }
        } catch (e: Throwable) {
            runOnUiThread { Toast.makeText(this, "图标上传失败: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun save() {
        val name = inputAppName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "应用名称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val request = EditAppRequest(
            name = name,
            shortDesc = inputShortDesc.text.toString().trim(),
            description = inputDescription.text.toString().trim(),
            iconUrl = inputIconUrl.text.toString().trim(),
            developerName = inputDevName.text.toString().trim(),
            developerWebsite = inputDevWebsite.text.toString().trim(),
            developerEmail = inputDevEmail.text.toString().trim(),
            hasAds = switchHasAds.isChecked,
            requiresRoot = switchRequiresRoot.isChecked
        )
        btnSave.isEnabled = false
        DeveloperAppApi.editAppInfo(this, "android", appId, request) { result ->
            runOnUiThread {
                btnSave.isEnabled = true
                result.onSuccess { resp ->
                    Toast.makeText(this, resp.message ?: "应用信息已更新", Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }.onFailure { e ->
                    Toast.makeText(this, "保存失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
