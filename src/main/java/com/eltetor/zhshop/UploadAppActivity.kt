package com.eltetor.zhshop

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.api.OssUploadHelper
import com.eltetor.zhshop.api.UploadedAppCache
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.ApkParseResult
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.model.Category
import com.eltetor.zhshop.model.Uploader
import com.eltetor.zhshop.ui.UploadAdapter
import com.eltetor.zhshop.ui.UploadRow
import com.eltetor.zhshop.util.ApkParserHelper
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 上传新应用：选择 APK（文件来源选择页，可提取已安装应用）→ 解析服务读出名称、版本并自动填写 →
 * 选择分类、补充信息 → 安装包、图标、截图直传 OSS → 提交到审核队列。
 * 提交成功后把所提交的应用写入 UploadedAppCache 并返回 RESULT_OK。
 */
class UploadAppActivity : BaseActivity() {

    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var adapter: UploadAdapter
    private val gson = Gson()

    /**
     * submit() copies apkFile and parseResult into locals before the worker thread starts, so the
     * upload uses the values present when Submit was tapped.
     */
    private var apkFile: File? = null
    private var iconFile: File? = null
    private var screenshotFiles: List<File> = emptyList()
    private var parseResult: ApkParseResult? = null

    // 输入框按提示文字前缀取值，顺序决定 UploadAdapter 自动填写时命中的行（「应用名称」须在「开发者名称」之前，
    // 「版本号」须在「最低系统版本」之前）
    private val rows: List<UploadRow> = listOf(
        UploadRow.Title,
        UploadRow.FilePicker("APK 安装包", "未选择文件", "选择 APK"),
        UploadRow.ParseResult(false, null, null),
        UploadRow.FilePicker("应用图标（可选）", "未选择", "选择图标"),
        UploadRow.FilePicker("应用截图（可选）", "未选择", "选择截图"),
        UploadRow.InputField("应用名称"),
        UploadRow.InputField("版本号"),
        UploadRow.CategoryPicker("应用分类"),
        UploadRow.InputField("一句话简介"),
        UploadRow.InputField("详细介绍", minLines = 4),
        UploadRow.InputField("更新日志", minLines = 2),
        UploadRow.InputField("最低系统版本（如 8.0）"),
        UploadRow.InputField("开发者名称（可选）"),
        UploadRow.InputField("开发者网站（可选）"),
        UploadRow.InputField("开发者邮箱（可选）"),
        UploadRow.SpinnerField("应用来源", listOf("开源", "官方", "第三方"),
            listOf("opensource", "official", "third_party"), "opensource"),
        UploadRow.SpinnerField("授权类型", listOf("免费", "开源", "共享", "商业"),
            listOf("freeware", "opensource", "shareware", "commercial"), "freeware"),
        UploadRow.SwitchField("包含广告", false),
        UploadRow.SwitchField("需要 Root 权限", false),
        UploadRow.Submit
    )

    /**
     * Only the first picked file is used. An empty result, from a cancel or failed copies, keeps
     * the previous APK and its parse result.
     */
    private val pickApkLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pickedFiles(result, "upload_apk", ".apk").firstOrNull()?.let { onApkPicked(it) }
    }

    private val pickIconLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pickedFiles(result, "upload_icon", ".png").firstOrNull()?.let {
            iconFile = it
            adapter.updateFileStatus(UploadAdapter.TYPE_ICON, "已选择：${it.name}")
        }
    }

    /**
     * An empty pick keeps the earlier screenshots. A non-empty pick replaces the whole list
     * instead of appending to it.
     */
    private val pickScreenshotsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val files = pickedFiles(result, "upload_shot", ".png")
        if (files.isNotEmpty()) {
            screenshotFiles = files
            adapter.updateFileStatus(UploadAdapter.TYPE_SCREENSHOTS, "已选 ${files.size} 张")
        }
    }

    /**
     * Only RESULT_OK with a category id changes the selection. A missing name becomes an empty
     * label.
     */
    private val pickCategoryLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        val id = data?.getStringExtra("EXTRA_CATEGORY_ID")
        if (result.resultCode == RESULT_OK && id != null) {
            adapter.updateCategory(id, data.getStringExtra("EXTRA_CATEGORY_NAME") ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_app)
        recyclerView = findViewById(R.id.uploadRecyclerView)
        ListStyleManager.applyToRecyclerView(this, recyclerView)

        adapter = UploadAdapter(
            onPickApk = {
                pickApkLauncher.launch(FileSourceChooserActivity.createIntent(this, "选择 APK 安装包",
                    arrayOf("application/vnd.android.package-archive")))
            },
            onPickIcon = {
                pickIconLauncher.launch(FileSourceChooserActivity.createIntent(this, "选择应用图标", arrayOf("image/*")))
            },
            onPickScreenshots = {
                pickScreenshotsLauncher.launch(FileSourceChooserActivity.createIntent(this, "选择应用截图",
                    arrayOf("image/*"), allowMultiple = true))
            },
            onPickCategory = {
                pickCategoryLauncher.launch(Intent(this, CategoryActivity::class.java).putExtra("EXTRA_PICK_MODE", true))
            },
            onSubmit = { submit() }
        )
        adapter.submitRows(rows)
        recyclerView.adapter = adapter
    }

    /** 文件来源选择页的结果：多选路径、单个路径，或只有 content Uri（复制到缓存目录） */
    private fun pickedFiles(result: ActivityResult, prefix: String, suffix: String): List<File> {
        val data = result.data
        // Results are tried in order: several internal paths, then one internal path, then clip
        // data or the single data Uri. The first match returns, so internal paths are never
        // copied.
        if (result.resultCode != RESULT_OK || data == null) return emptyList()
        data.getStringArrayListExtra(InternalFilePickerActivity.EXTRA_SELECTED_FILE_PATHS)?.let { paths ->
            return paths.map { File(it) }
        }
        data.getStringExtra(InternalFilePickerActivity.EXTRA_SELECTED_FILE_PATH)?.let { return listOf(File(it)) }
        val clip = data.clipData
        // ClipData carries a multi-selection; without it only data.data is used. Uris that fail to
        // copy are dropped, so the list can be shorter than the selection, or empty.
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        return uris.mapNotNull { OssUploadHelper.uriToTempFile(this, it, prefix, suffix) }
    }

    /** 选中 APK 后交给解析服务；服务不可达时在本机解析，不阻塞上传 */
    private fun onApkPicked(file: File) {
        apkFile = file
        // The old result is cleared at once so a submit made during parsing does not use metadata
        // of the previous APK.
        parseResult = null
        // Integer division truncates, so a 1,500,000-byte file shows as 1464 KB.
        adapter.updateFileStatus(UploadAdapter.TYPE_APK, "已选择：${file.name}（${file.length() / 1024} KB）")
        // true marks the parse row as in progress; showParsed sets it back to false.
        adapter.updateParseResult(true, null, null)

        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("apk", file.name, file.asRequestBody("application/vnd.android.package-archive".toMediaType()))
            .build()
        val request = Request.Builder().url(NetworkClient.APK_PARSER_URL).post(body).build()
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            // The on-device parse runs only when no response arrives at all. An HTTP error
            // response goes to onResponse and is shown as an error with no local fallback.
            override fun onFailure(call: Call, e: IOException) {
                val p = ApkParserHelper.parseApk(this@UploadAppActivity, file)
                showParsed(ApkParseResult(
                    parseSuccess = p.parseSuccess, packageName = p.packageName, versionName = p.versionName,
                    versionCode = p.versionCode.toLong(), appLabel = p.appLabel,
                    minSdkVersion = p.minSdkVersion, targetSdkVersion = p.targetSdkVersion,
                    minAndroidVersion = p.minAndroidVersion, targetAndroidVersion = p.targetAndroidVersion,
                    debuggable = p.debuggable, allowsBackup = p.allowsBackup, fileSize = p.packageSize,
                    permissions = p.permissions, permissionsCount = p.permissions.size
                ), null)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read and closed before parsing. A non-JSON body makes fromJson
                // throw, runCatching turns that into a null envelope, and the error path then
                // reports the status code.
                val text = response.use { it.body?.string().orEmpty() }
                val type = object : TypeToken<ApiResponse<ApkParseResult>>() {}.type
                val envelope = runCatching { gson.fromJson<ApiResponse<ApkParseResult>>(text, type) }.getOrNull()
                val data = envelope?.data
                // A 2xx status with data present and either success flag set counts as parsed.
                if (response.isSuccessful && data != null && (data.success == true || data.parseSuccess == true)) {
                    showParsed(data, null)
                } else {
                    // The error text prefers the parser's message, then the envelope error, then
                    // its message, then the status, e.g. "HTTP 502".
                    showParsed(null, data?.parseError ?: envelope?.error ?: envelope?.message ?: "HTTP ${response.code}")
                }
            }
        })
    }

    /**
     * OkHttp callbacks run off the main thread, so state and adapter updates are posted to the UI
     * thread. Autofill runs only for a successful parse.
     */
    private fun showParsed(result: ApkParseResult?, error: String?) = runOnUiThread {
        parseResult = result
        adapter.updateParseResult(false, result, error)
        if (result != null) adapter.autofillInputFields(result.appLabel, result.versionName, result.minAndroidVersion)
    }

    private fun submit() {
        val apk = apkFile
        // The file is checked here again, not only when it was picked.
        if (apk == null || !apk.exists()) {
            Toast.makeText(this, "请先选择 APK 安装包", Toast.LENGTH_SHORT).show()
            return
        }
        val texts = adapter.collectInputTexts()
        // The first InputField whose hint starts with the prefix is used, e.g. "最低系统版本" matches
        // "最低系统版本（如 8.0）".
        fun input(prefix: String): String =
            texts[rows.indexOfFirst { it is UploadRow.InputField && it.hint.startsWith(prefix) }]?.trim().orEmpty()
        val name = input("应用名称")
        if (name.isEmpty()) {
            Toast.makeText(this, "请填写应用名称", Toast.LENGTH_SHORT).show()
            return
        }
        val (categoryId, categoryName) = adapter.collectCategory()
        if (categoryId == null) {
            Toast.makeText(this, "请选择应用分类", Toast.LENGTH_SHORT).show()
            return
        }
        val spinners = adapter.collectSpinners()
        val switches = adapter.collectSwitches()
        val parsed = parseResult
        val auth = AuthManager(this)
        // Loading is reset only in the catch. On success the activity finishes instead.
        adapter.setSubmitLoading(true)

        Thread {
            try {
                // 对象名：包名（或应用名）+ 时间戳；安装包、图标、截图一次申请直传凭证
                val base = (parsed?.packageName ?: name).replace(Regex("[^A-Za-z0-9]"), "_").trim('_').ifBlank { "app" }
                val stamp = System.currentTimeMillis()
                val apkKey = "apk/${base}_$stamp.bin"
                val iconKey = iconFile?.let { "icon/${base}_$stamp.${it.extension.ifBlank { "png" }}" }
                // Screenshot keys add their index, e.g. "screenshots/app_<stamp>_0.png"; a file
                // without an extension gets "png".
                val shotKeys = screenshotFiles.mapIndexed { i, f -> "screenshots/${base}_${stamp}_$i.${f.extension.ifBlank { "png" }}" }
                // The order is APK, the optional icon, then screenshots. zip pairs each key with
                // the screenshot at the same index.
                val files = listOf(apkKey to apk) + listOfNotNull(iconKey?.let { it to iconFile!! }) + shotKeys.zip(screenshotFiles)
                // One signing request covers every file, and each one is declared as
                // application/octet-stream.
                val signs = OssUploadHelper.requestOssSign(this, files.map { it.first to "application/octet-stream" })
                // Uploads run one after another. The first missing signature or failed upload
                // throws, skipping the remaining uploads and the submission. Files uploaded before
                // the failure stay uploaded.
                val urls = files.associate { (key, file) ->
                    val sign = signs.firstOrNull { it.key == key } ?: throw RuntimeException("缺少 $key 的直传凭证")
                    val result = OssUploadHelper.uploadFileToOssDetailed(file, sign.uploadUrl, sign.contentType)
                    if (!result.isSuccess) throw RuntimeException(result.errorMessage ?: "直传失败 (HTTP ${result.statusCode})")
                    key to sign.publicUrl
                }

                val app = AppItem(
                    name = name,
                    shortDesc = input("一句话简介").ifEmpty { null },
                    description = input("详细介绍").ifEmpty { null },
                    iconUrl = iconKey?.let { urls[it] } ?: parsed?.iconUrl,
                    packageName = parsed?.packageName,
                    packageUrl = urls[apkKey],
                    packageSize = apk.length(),
                    version = input("版本号").ifEmpty { parsed?.versionName },
                    versionCode = parsed?.versionCode?.toInt(),
                    changelog = input("更新日志").ifEmpty { null },
                    minOsVersion = input("最低系统版本").ifEmpty { null },
                    targetOsVersion = parsed?.targetAndroidVersion,
                    minSdkVersion = parsed?.minSdkVersion,
                    targetSdkVersion = parsed?.targetSdkVersion,
                    requiresRoot = switches["需要 Root 权限"],
                    hasAds = switches["包含广告"],
                    licenseType = spinners["授权类型"],
                    appSource = spinners["应用来源"],
                    status = "pending",
                    permissionList = parsed?.permissions,
                    developerWebsite = input("开发者网站").ifEmpty { null },
                    developerEmail = input("开发者邮箱").ifEmpty { null },
                    developerName = input("开发者名称").ifEmpty { null },
                    category = Category(categoryId, categoryName.orEmpty()),
                    uploader = Uploader(auth.getUserId(), auth.getCachedUsername()),
                    screenshotUrls = shotKeys.mapNotNull { urls[it] }
                )
                val request = Request.Builder().url("${NetworkClient.ANDROID_ZONE_URL}/apps")
                    .post(gson.toJson(app).toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // A non-2xx status throws with the server's error or message field, or the status
                // code. On 2xx a missing or non-object data yields an empty id.
                val (id, message) = NetworkClient.getClient(this).newCall(request).execute().use { response ->
                    val root = runCatching { JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject }.getOrNull()
                    fun field(key: String) = root?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
                    if (!response.isSuccessful) throw RuntimeException(field("error") ?: field("message") ?: "HTTP ${response.code}")
                    val data = root?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                    (data?.get("id")?.asString ?: "") to field("message")
                }
                // 接口未回 id 时用本地临时 id（app_ 前缀），「我的应用」据此保留这条记录
                UploadedAppCache.saveApp(this, app.copy(id = id.ifBlank { "app_$stamp" }))
                runOnUiThread {
                    Toast.makeText(this, message ?: "上传成功，等待审核", Toast.LENGTH_LONG).show()
                    setResult(RESULT_OK)
                    finish()
                }
            } catch (e: Throwable) {
                // Any Throwable re-enables Submit and shows its message. The picked files stay
                // selected, so a retry repeats the whole upload.
                runOnUiThread {
                    adapter.setSubmitLoading(false)
                    Toast.makeText(this, "上传失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
