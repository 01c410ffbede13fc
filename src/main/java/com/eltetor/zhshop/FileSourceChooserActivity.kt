/*
 * Lets the user choose how to pick files: the built-in picker, an external file manager through
 * the system chooser, or, for APK requests, extracting an installed app's package. Callers build
 * the launch intent with createIntent. onCreate resolves its extras into fields, and initViews
 * wires each card to one of the three paths. Every path that succeeds calls setResult(RESULT_OK,
 * …) and then finish. The two pickers pass back their own result intent as it is, so the caller
 * gets the picker's data directly. A cancelled picker leaves this screen open.
 */
package com.eltetor.zhshop

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.google.android.material.card.MaterialCardView
import com.eltetor.zhshop.ui.InstalledAppPickerDialog

class FileSourceChooserActivity : BaseActivity() {

    companion object {
        const val EXTRA_TITLE = "EXTRA_TITLE"
        const val EXTRA_MIME_TYPE = "EXTRA_MIME_TYPE"
        const val EXTRA_MIME_TYPES = "EXTRA_MIME_TYPES"
        const val EXTRA_ALLOW_MULTIPLE = "EXTRA_ALLOW_MULTIPLE"
        const val EXTRA_ALLOW_EXTRACT_INSTALLED_APP = "EXTRA_ALLOW_EXTRACT_INSTALLED_APP"

        fun createIntent(
            context: Context,
            title: String = "选择文件方式",
            mimeTypes: Array<String> = arrayOf("*/*"),
            allowMultiple: Boolean = false,
            allowExtractInstalledApp: Boolean? = null
        ): Intent {
            // An APK request is any type containing "package-archive" or ending in ".apk". For
            // example, "application/vnd.android.package-archive" matches. A null
            // allowExtractInstalledApp falls back to this check.
            val hasApk = mimeTypes.any { it.contains("package-archive") || it.endsWith(".apk") }
            return Intent(context, FileSourceChooserActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_MIME_TYPES, mimeTypes)
                putExtra(EXTRA_ALLOW_MULTIPLE, allowMultiple)
                putExtra(
                    EXTRA_ALLOW_EXTRACT_INSTALLED_APP,
                    allowExtractInstalledApp ?: hasApk
                )
            }
        }
    }

    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var cardInternalPicker: MaterialCardView
    private lateinit var cardExternalPicker: MaterialCardView
    private lateinit var cardExtractInstalledApp: MaterialCardView

    private var mimeTypes: Array<String> = arrayOf()
    private var isMultiSelect: Boolean = false
    private var titleText: String = "选择文件方式"
    private var allowExtractInstalledApp: Boolean = false

    /**
     * Both launchers are fields because AndroidX requires registerForActivityResult before the
     * activity is started. A result that isn't OK, or that has null data, is ignored.
     */
    private val internalPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                setResult(RESULT_OK, result.data)
                finish()
            }
        }

    private val externalPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                setResult(RESULT_OK, result.data)
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_source_chooser)

        mimeTypes = intent.getStringArrayExtra(EXTRA_MIME_TYPES)?.takeIf { it.isNotEmpty() }
            ?: intent.getStringExtra(EXTRA_MIME_TYPE)
                ?.takeIf { it.isNotBlank() }
                ?.let { arrayOf(it) }
            ?: arrayOf("*/*")
        isMultiSelect = intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false)
        titleText = intent.getStringExtra(EXTRA_TITLE) ?: "选择文件方式"
        val hasApk = mimeTypes.any { it.contains("package-archive") || it.endsWith(".apk") }
        // An explicit extra wins. Otherwise the APK check is made again on the resolved types, so
        // intents not built by createIntent still get the extract option when an APK type is
        // present.
        allowExtractInstalledApp = intent.getBooleanExtra(EXTRA_ALLOW_EXTRACT_INSTALLED_APP, hasApk)

        initViews()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvChooserTitle)
        tvSubtitle = findViewById(R.id.tvChooserSubtitle)
        cardInternalPicker = findViewById(R.id.cardInternalPicker)
        cardExternalPicker = findViewById(R.id.cardExternalPicker)
        cardExtractInstalledApp = findViewById(R.id.cardExtractInstalledApp)

        tvTitle.text = titleText
        tvSubtitle.text = if (isMultiSelect) {
            "支持多选，请选择文件浏览方式"
        } else {
            "请选择您希望使用的文件管理工具"
        }

        btnBack.setOnClickListener { finish() }

        cardInternalPicker.setOnClickListener {
            // The built-in picker receives the mime types, the multi-select flag and the title
            // under this class's extra keys.
            val intent = Intent(this, InternalFilePickerActivity::class.java).apply {
                putExtra(EXTRA_MIME_TYPES, mimeTypes)
                putExtra(EXTRA_ALLOW_MULTIPLE, isMultiSelect)
                putExtra(EXTRA_TITLE, titleText)
            }
            internalPickerLauncher.launch(intent)
        }

        cardExternalPicker.setOnClickListener {
            launchExternalChooser()
        }

        if (allowExtractInstalledApp) {
            cardExtractInstalledApp.visibility = View.VISIBLE
            cardExtractInstalledApp.setOnClickListener {
                InstalledAppPickerDialog.show(this) { apkFile, iconFile, appInfo ->
                    val apkUri = runCatching {
                        FileProvider.getUriForFile(this, "${packageName}.fileprovider", apkFile)
                    }.getOrElse { Uri.fromFile(apkFile) }

                    val iconUri = iconFile?.let {
                        runCatching {
                            FileProvider.getUriForFile(this, "${packageName}.fileprovider", it)
                        }.getOrElse { Uri.fromFile(iconFile) }
                    }

                    // The APK Uri goes in data. The icon extras are added only when an icon file
                    // was produced. The app's label, package, version name and version code are
                    // sent alongside it.
                    val result = Intent().apply {
                        data = apkUri
                        putExtra("EXTRA_SELECTED_FILE_PATH", apkFile.absolutePath)
                        if (iconUri != null) {
                            putExtra("EXTRA_EXTRACTED_ICON_URI", iconUri.toString())
                            putExtra("EXTRA_EXTRACTED_ICON_PATH", iconFile?.absolutePath)
                        }
                        putExtra("EXTRA_APP_LABEL", appInfo.appName)
                        putExtra("EXTRA_PACKAGE_NAME", appInfo.packageName)
                        putExtra("EXTRA_VERSION_NAME", appInfo.versionName)
                        putExtra("EXTRA_VERSION_CODE", appInfo.versionCode.toInt())
                        // This flag lets the receiving activity read the content Uri placed in
                        // data.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    setResult(RESULT_OK, result)
                    finish()
                }
            }
        } else {
            cardExtractInstalledApp.visibility = View.GONE
        }
    }

    private fun launchExternalChooser() {
        val primaryMime = mimeTypes.firstOrNull() ?: "*/*"
        // Only the first type decides whether the gallery option is offered.
        val isImageSearch = primaryMime.startsWith("image/")

        val pickerIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = if (mimeTypes.size == 1) primaryMime else "*/*"
            if (mimeTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
            if (isMultiSelect) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        val chooser = Intent.createChooser(pickerIntent, "选择文件管理器")
        // For image requests, a MediaStore ACTION_PICK intent is added to the chooser as an extra
        // choice.
        if (isImageSearch) {
            val pickIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
        }

        // If the chooser fails to launch, the bare GET_CONTENT intent is tried next. If that also
        // fails, a toast points the user to the built-in picker.
        try {
            externalPickerLauncher.launch(chooser)
        } catch (e: Throwable) {
            try {
                externalPickerLauncher.launch(pickerIntent)
            } catch (e2: Throwable) {
                Toast.makeText(
                    this,
                    "未检测到外部文件管理器，请使用内置文件管理器",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
