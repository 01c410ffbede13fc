/*
 * Lets a developer pick a new APK for an app that is already listed, parse it on the device,
 * upload it to OSS and submit a version update for review. A picked file path goes to
 * handleApkFile, and a picked content Uri goes to handleApkUri, which copies it to a temp file
 * first; both parse on a worker thread. Both store the result in selectedApkFile and parsedMeta,
 * show a summary, and prefill the version field. submitVersion reads that shared state, requests a
 * signed upload URL, uploads the file and sends a SubmitVersionUpdateRequest through
 * DeveloperAppApi. On success it caches the app as pending and finishes with RESULT_OK.
 */
package com.eltetor.zhshop

import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.eltetor.zhshop.api.DeveloperAppApi
import com.eltetor.zhshop.api.OssUploadHelper
import com.eltetor.zhshop.api.UploadedAppCache
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.model.SubmitVersionUpdateRequest
import com.eltetor.zhshop.ui.InstalledAppPickerDialog
import com.eltetor.zhshop.util.ApkParserHelper
import java.io.File

/**
 * 已上架应用的版本更新页面：
 * - 选择新版本 APK 并在本地解析基本信息
 * - 将安装包直传到 OSS
 * - 填写版本号 / 更新日志后提交到开发者版本审核接口
 */
class UpdateAppVersionActivity : BaseActivity() {

    /**
     * View references are lateinit and bound in initViews, so nothing may touch them before
     * onCreate has called it.
     */
    private lateinit var txtApkFileStatus: TextView
    private lateinit var btnPickApk: Button
    private lateinit var layoutParsedInfo: LinearLayout
    private lateinit var txtParsedDetails: TextView
    private lateinit var inputVersionNumber: EditText
    private lateinit var inputChangelog: EditText
    private lateinit var txtProgress: TextView
    private lateinit var btnSubmit: Button

    /**
     * Read from the launching intent. It is the target of the version submission and the id of the
     * cached AppItem. appName is the fallback name when no parsed metadata exists.
     */
    private var appId: String = ""
    private var appName: String = ""

    /**
     * Set on the UI thread by handleApkFile, but on a worker thread by handleApkUri after the copy
     * succeeds; submitVersion refuses to run unless it is non-null and still exists.
     */
    private var selectedApkFile: File? = null
    /**
     * Stays null until a parse completes; submitVersion copes with null by sending no local
     * metadata and falling back to appName.
     */
    private var parsedMeta: LocalApkParsed? = null

    /**
     * Result of FileSourceChooserActivity: a direct file path extra is preferred over the Intent's
     * data Uri, because a path can be parsed in place while a Uri must be copied first; cancelled
     * results or a missing Intent do nothing.
     */
    private val pickSourceChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            val resultIntent = result.data
            if (resultIntent != null) {
                val directPath = resultIntent.getStringExtra("EXTRA_SELECTED_FILE_PATH")
                if (directPath != null) {
                    handleApkFile(File(directPath))
                    // Returning here ensures that a result carrying both a path and a Uri is
                    // handled once, as a file.
                    return@registerForActivityResult
                }
                val contentUri = resultIntent.data
                if (contentUri != null) {
                    handleApkUri(contentUri)
                }
            }
        }
    }

    /**
     * System content picker; a null Uri (user cancelled) is ignored.
     */
    private val pickApkLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { handleApkUri(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_app_version)
        // Missing extras become empty strings, so later code never sees null ids or names.
        appId = intent.getStringExtra("EXTRA_APP_ID") ?: ""
        appName = intent.getStringExtra("EXTRA_APP_NAME") ?: ""
        initViews()
    }

    private fun initViews() {
        txtApkFileStatus = findViewById(R.id.apkFileStatus)
        btnPickApk = findViewById(R.id.btnPickUpdateApk)
        layoutParsedInfo = findViewById(R.id.layoutApkParsedInfo)
        txtParsedDetails = findViewById(R.id.txtParsedDetails)
        inputVersionNumber = findViewById(R.id.inputVersionNumber)
        inputChangelog = findViewById(R.id.inputChangelog)
        txtProgress = findViewById(R.id.txtUploadProgress)
        btnSubmit = findViewById(R.id.btnSubmitVersionUpdate)

        btnPickApk.setOnClickListener {
            val chooserIntent = FileSourceChooserActivity.createIntent(
                context = this,
                title = "选择新版本 APK",
                mimeTypes = arrayOf("application/vnd.android.package-archive", "*/*"),
            )
            pickSourceChooserLauncher.launch(chooserIntent)
        }

        btnSubmit.setOnClickListener { submitVersion() }
    }

    /**
     * options and actions are parallel lists, and the tapped index selects the action at the same
     * position, so entries must be added to both in the same order. If building the dialog throws,
     * the installed-app picker opens directly instead.
     */
    private fun showApkPickOptionsDialog() {
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        // 优先从已安装应用中提取
        options.add("📱 从已装应用中提取 (推荐)")
        actions.add {
            InstalledAppPickerDialog.show(this) { apkFile, _, _ ->
                handleApkFile(apkFile)
            }
        }

        // 系统文件选择器作为次选
        options.add("📂 打开系统文件选择器")
        actions.add {
            try { pickApkLauncher.launch("application/vnd.android.package-archive") }
            catch (e: Throwable) {
                Toast.makeText(this, "打开系统选择器失败，建议使用已装应用提取", Toast.LENGTH_SHORT).show()
            }
        }

        // 扫描本地APK文件
        options.add("📁 扫描手表本地 APK 文件")
        actions.add { showLocalApkFilesDialog() }

        try {
            AlertDialog.Builder(this)
                .setTitle("选择新版本 APK")
                .setItems(options.toTypedArray()) { _, which -> if (which in actions.indices) actions[which]() }
                .setNegativeButton("取消", null)
                .show()
        } catch (e: Throwable) {
            InstalledAppPickerDialog.show(this) { apkFile, _, _ -> handleApkFile(apkFile) }
        }
    }

    /** 扫描本地 Downloads / 根目录 / 已提取应用缓存目录下的 .apk 文件 */
    private fun showLocalApkFilesDialog() {
        Toast.makeText(this, "正在检索手表本地 APK 文件…", Toast.LENGTH_SHORT).show()
        // Directory scanning runs off the UI thread; the dialog is built back on it through
        // runOnUiThread.
        Thread {
            // The public Downloads folder and root/Download can resolve to the same place, so the
            // seen set de-duplicates by absolute path.
            val searchDirs = listOfNotNull(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStorageDirectory(),
                File(Environment.getExternalStorageDirectory(), "Download"),
                File(cacheDir, "extracted_apps")
            )
            val foundFiles = mutableListOf<File>()
            val seen = mutableSetOf<String>()
            for (dir in searchDirs) {
                if (!dir.exists() || !dir.isDirectory) continue
                // Keeps only non-empty files ending in .apk in any letter case, newest first
                // within each directory; listFiles returning null for an unreadable directory is
                // skipped by the safe call. The 50-file cap is shared across directories, so later
                // directories only add files while earlier ones left room.
                dir.listFiles { f -> f.isFile && f.length() > 0 && f.name.lowercase().endsWith(".apk") }
                    ?.sortedByDescending { it.lastModified() }
                    ?.forEach {
                        if (it.absolutePath !in seen && foundFiles.size < 50) {
                            seen += it.absolutePath; foundFiles += it
                        }
                    }
            }
            runOnUiThread {
                // The scan can outlast the activity, and showing a dialog on a finishing or
                // destroyed activity would fail.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (foundFiles.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle("未检索到本地 APK")
                        .setMessage("手表存储中未检索到 .apk 文件。\n\n推荐：直接从已安装应用中提取！")
                        .setPositiveButton("从已装应用提取") { _, _ ->
                            InstalledAppPickerDialog.show(this) { apkFile, _, _ -> handleApkFile(apkFile) }
                        }
                        .setNegativeButton("取消", null)
                        .show()
                    return@runOnUiThread
                }
                // Labels line up index-for-index with foundFiles so the tapped position picks the
                // right file; 5,242,880 bytes shows as "5.0 MB".
                val items = foundFiles.map { file ->
                    val sizeStr = String.format("%.1f MB", file.length() / (1024.0 * 1024.0))
                    "${file.name}\n$sizeStr"
                }.toTypedArray()
                AlertDialog.Builder(this)
                    .setTitle("选择本地 APK (${foundFiles.size}个)")
                    .setItems(items) { _, which -> handleApkFile(foundFiles[which]) }
                    .setNegativeButton("取消", null)
                    .show()
            }
        }.start()
    }

    /**
     * selectedApkFile is set at once, before parsing, so a submit during parsing uses this file
     * with whatever parsedMeta is current.
     */
    private fun handleApkFile(apkFile: File) {
        selectedApkFile = apkFile
        txtApkFileStatus.text = "正在解析 APK…"
        Thread {
            val parsed = ApkParserHelper.parseApk(this, apkFile)
            val fileSize = apkFile.length()
            // Example: 1,572,864 bytes / 1,048,576 = 1.50, shown as "1.50 MB".
            val sizeLabel = String.format("%.2f MB", fileSize / (1024.0 * 1024.0))
            parsedMeta = LocalApkParsed(
                packageName = parsed.packageName,
                versionName = parsed.versionName,
                versionCode = parsed.versionCode,
                appLabel = parsed.appLabel,
                minSdkVersion = parsed.minSdkVersion,
                targetSdkVersion = parsed.targetSdkVersion,
                permissions = parsed.permissions,
                packageSize = fileSize
            )
            runOnUiThread {
                txtApkFileStatus.text = "已选择：${apkFile.name} ($sizeLabel)"
                layoutParsedInfo.visibility = View.VISIBLE
                txtParsedDetails.text = buildString {
                    append("应用名：${parsed.appLabel}\n")
                    append("包名：${parsed.packageName}\n")
                    append("版本：${parsed.versionName} (代码: ${parsed.versionCode})\n")
                    append("大小：$sizeLabel\n")
                    append("最低 SDK：${parsed.minSdkVersion}  ·  目标 SDK：${parsed.targetSdkVersion}")
                }
                // 自动填入当前版本名作为建议值
                if (inputVersionNumber.text.isNullOrBlank() && parsed.versionName.isNotBlank()) {
                    inputVersionNumber.setText(parsed.versionName)
                }
            }
        }.start()
    }

    /**
     * Unlike handleApkFile, selectedApkFile changes only after the Uri has been copied to a local
     * temp file, so a failed read leaves the previous selection in place.
     */
    private fun handleApkUri(uri: Uri) {
        txtApkFileStatus.text = "正在读取并解析 APK…"
        Thread {
            val apkFile = OssUploadHelper.uriToTempFile(this, uri, "update_apk", ".apk")
            if (apkFile == null || !apkFile.exists()) {
                runOnUiThread {
                    txtApkFileStatus.text = "读取 APK 文件失败"
                    Toast.makeText(this, "无法读取所选 APK 文件", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }
            selectedApkFile = apkFile
            // From here on it mirrors handleApkFile: parse, record metadata with the byte size,
            // then update the summary on the UI thread.
            val parsed = ApkParserHelper.parseApk(this, apkFile)
            val fileSize = apkFile.length()
            val sizeLabel = String.format("%.2f MB", fileSize / (1024.0 * 1024.0))
            parsedMeta = LocalApkParsed(
                packageName = parsed.packageName,
                versionName = parsed.versionName,
                versionCode = parsed.versionCode,
                appLabel = parsed.appLabel,
                minSdkVersion = parsed.minSdkVersion,
                targetSdkVersion = parsed.targetSdkVersion,
                permissions = parsed.permissions,
                packageSize = fileSize
            )
            runOnUiThread {
                txtApkFileStatus.text = "已选择：${apkFile.name} ($sizeLabel)"
                layoutParsedInfo.visibility = View.VISIBLE
                txtParsedDetails.text = buildString {
                    append("应用名：${parsed.appLabel}\n")
                    append("包名：${parsed.packageName}\n")
                    append("版本：${parsed.versionName} (代码: ${parsed.versionCode})\n")
                    append("大小：$sizeLabel\n")
                    append("最低 SDK：${parsed.minSdkVersion}  ·  目标 SDK：${parsed.targetSdkVersion}")
                }
                // Prefills only an empty field, so a version the user already typed survives
                // picking another APK.
                if (inputVersionNumber.text.isNullOrBlank() && parsed.versionName.isNotBlank()) {
                    inputVersionNumber.setText(parsed.versionName)
                }
            }
        }.start()
    }

    /**
     * Checks run in order (file, version, changelog), and each failure returns before any control
     * is disabled.
     */
    private fun submitVersion() {
        val apkFile = selectedApkFile
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(this, "请先选择新版本 APK 文件", Toast.LENGTH_SHORT).show()
            return
        }
        val version = inputVersionNumber.text.toString().trim()
        if (version.isEmpty()) {
            Toast.makeText(this, "请输入新版本号", Toast.LENGTH_SHORT).show()
            return
        }
        val changelog = inputChangelog.text.toString().trim()
        if (changelog.isEmpty()) {
            Toast.makeText(this, "请输入本版本的更新日志", Toast.LENGTH_SHORT).show()
            return
        }

        // Both buttons stay disabled during upload and submission; they are re-enabled in the API
        // callback and in the catch block.
        btnSubmit.isEnabled = false
        btnPickApk.isEnabled = false
        txtProgress.visibility = View.VISIBLE
        txtProgress.text = "正在获取 OSS 直传凭证…"

        Thread {
            try {
                // 生成 OSS 对象名：包名（或应用名）+ 时间戳
                val safeBase = (parsedMeta?.packageName?.replace('.', '_')
                    ?: parsedMeta?.appLabel ?: appName)
                    .replace(Regex("[^A-Za-z0-9_]"), "_")
                    .trim('_').ifBlank { "app" }
                // The millisecond timestamp keeps repeated uploads of the same package from
                // colliding.
                val objectName = "apk/${safeBase}_${System.currentTimeMillis()}.bin"

                // 1) 申请 OSS 直传凭证
                val signList = OssUploadHelper.requestOssSign(
                    this,
                    listOf(objectName to "application/octet-stream")
                )
                // One object was requested, so only the first signature matters; an empty list
                // throws into the catch block below.
                val sign = signList.firstOrNull()
                    ?: throw RuntimeException("OSS 签名为空")
                val uploadUrl = sign.uploadUrl
                val publicUrl = sign.publicUrl
                val signContentType = sign.contentType

                runOnUiThread {
                    txtProgress.text = "正在直传安装包到 OSS（${String.format("%.1f", apkFile.length() / (1024.0 * 1024.0))} MB）…"
                }

                // 2) 直传 OSS
                val uploadResult = OssUploadHelper.uploadFileToOssDetailed(
                    file = apkFile,
                    uploadUrl = uploadUrl,
                    contentType = signContentType.ifBlank { "application/octet-stream" }
                )
                if (!uploadResult.isSuccess) {
                    // Prefers the helper's message and otherwise reports the HTTP status code.
                    throw RuntimeException(uploadResult.errorMessage ?: "OSS 安装包直传失败 (HTTP ${uploadResult.statusCode})")
                }

                runOnUiThread { txtProgress.text = "正在提交新版本审核请求…" }

                // 3) 提交版本审核，附带本地解析出的 APK 信息
                val localMeta = parsedMeta?.let { meta ->
                    buildMap<String, Any?> {
                        put("package_name", meta.packageName)
                        put("version_name", meta.versionName)
                        put("version_code", meta.versionCode)
                        put("app_label", meta.appLabel)
                        put("min_android_version", meta.minSdkVersion.toString())
                        put("target_android_version", meta.targetSdkVersion.toString())
                        put("permissions", meta.permissions)
                        put("package_size", meta.packageSize)
                    }
                }

                val request = SubmitVersionUpdateRequest(
                    updateVersionNumber = version,
                    updateContent = changelog,
                    packageUrl = publicUrl,
                    packageSize = apkFile.length(),
                    localApkMeta = localMeta.takeIf { !it.isNullOrEmpty() }
                )

                // The callback is wrapped in runOnUiThread before touching views; controls are
                // restored before branching, so a failure leaves the form usable for another try.
                DeveloperAppApi.submitVersionUpdate(this, "android", appId, request) { result ->
                    runOnUiThread {
                        btnSubmit.isEnabled = true
                        btnPickApk.isEnabled = true
                        txtProgress.visibility = View.GONE
                        result.onSuccess { resp ->
                            runCatching {
                                val item = AppItem(
                                    id = appId,
                                    name = parsedMeta?.appLabel ?: appName,
                                    packageName = parsedMeta?.packageName ?: "",
                                    version = version,
                                    versionCode = parsedMeta?.versionCode ?: 1,
                                    status = "pending"
                                )
                                UploadedAppCache.saveApp(this, item)
                            }
                            Toast.makeText(
                                this,
                                resp.message ?: "新版本已提交，等待审核",
                                Toast.LENGTH_LONG
                            ).show()
                            // RESULT_OK tells the caller a new version is now pending review.
                            setResult(RESULT_OK)
                            finish()
                        }.onFailure { e ->
                            Toast.makeText(this, "版本提交失败: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Throwable) {
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    btnPickApk.isEnabled = true
                    txtProgress.visibility = View.GONE
                    Toast.makeText(this, "提交异常: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Snapshot of the parser output plus the file size in bytes measured at parse time; the
     * request's packageSize is read from the file again at submission.
     */
    private data class LocalApkParsed(
        val packageName: String,
        val versionName: String,
        val versionCode: Int,
        val appLabel: String,
        val minSdkVersion: Int,
        val targetSdkVersion: Int,
        val permissions: List<String>,
        val packageSize: Long
    )
}
