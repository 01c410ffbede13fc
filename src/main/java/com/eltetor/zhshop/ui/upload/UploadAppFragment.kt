/*
 * Lets the user pick an APK, an icon and up to eight screenshots, then submits an app listing as
 * one multipart request through the view model. Picking an APK copies it into the cache directory
 * and sends it, with any screenshots already chosen, to the view model's parse call; a successful
 * parse pre-fills the name, version, minimum OS and permission fields and shows a summary. On
 * submit, form values are read on the main thread, and files are copied and wrapped as parts on
 * the IO dispatcher. The multipart submit is then started back on the main thread. LiveData
 * observers drive the progress views, button states, error toasts and a final dialog that
 * navigates up; the chosen URIs and loaded categories are fields shared by these steps.
 */
package com.eltetor.zhshop.ui.upload

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.model.ApkParseData
import com.eltetor.zhshop.data.model.Category
import com.eltetor.zhshop.data.model.UploadAppResponse
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.databinding.FragmentUploadAppBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.util.AuthManager
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class UploadAppFragment : Fragment() {

    /**
     * Backing field for the view binding. It is set in onCreateView and cleared in onDestroyView,
     * so the non-null accessor below throws if it is used outside that window.
     */
    private var _binding: FragmentUploadAppBinding? = null
    private val binding get() = _binding!!

    /**
     * The factory builds the view model around its own AppRepository over the shared Retrofit
     * service; the instance is scoped to this fragment.
     */
    private val viewModel: UploadAppViewModel by viewModels {
        UploadAppViewModel.Factory(AppRepository(RetrofitClient.apiService))
    }

    /**
     * Set when an APK pick returns. While null, no parse starts and submit sends no package part.
     */
    private var apkUri: Uri? = null
    private var iconUri: Uri? = null
    /**
     * Ordered and free of duplicates, with at most MAX_SCREENSHOTS entries. The list order sets
     * the default names screenshot_1.jpg, screenshot_2.jpg and so on.
     */
    private val screenshotUris: MutableList<Uri> = mutableListOf()
    private var categories: List<Category> = emptyList()
    private var parsedData: ApkParseData? = null

    /**
     * The request codes route each picker result in onActivityResult. MAX_SCREENSHOTS caps the
     * total across repeated picks, not each pick.
     */
    companion object {
        private const val REQUEST_APK = 100
        private const val REQUEST_ICON = 101
        private const val REQUEST_SCREENSHOTS = 102
        private const val MAX_SCREENSHOTS = 8
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentUploadAppBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        loadCategories()
        observeViewModel()
        ZHAnimator.cascade(binding.root, requireContext())
    }

    private fun setupListeners() {
        binding.btnBack?.setOnClickListener {
            findNavController().navigateUp()
        }
        binding.btnBack?.let { SystemBarInsets.applyStatusBarTopInset(it) }

        // 选择 APK —— 选完自动解析
        binding.btnSelectApk.setOnClickListener {
            // Filters the picker to the APK MIME type. The result comes back in onActivityResult
            // under REQUEST_APK.
            pickFile("application/vnd.android.package-archive", REQUEST_APK)
        }

        // 选择图标
        binding.btnSelectIcon.setOnClickListener {
            pickImage(REQUEST_ICON)
        }

        // 选择截图（多选）
        binding.btnSelectScreenshots.setOnClickListener {
            pickMultipleImages(REQUEST_SCREENSHOTS)
        }

        // 提交
        binding.btnSubmit.setOnClickListener {
            submitForm()
        }
    }

    // ========== 文件选择 ==========

    private fun pickFile(mimeType: String, requestCode: Int) {
        // CATEGORY_OPENABLE asks only for content that the resolver can open as a stream, which
        // the later copy into the cache directory relies on.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = mimeType
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode)
    }

    private fun pickImage(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode)
    }

    private fun pickMultipleImages(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            // With multi-select, several picks arrive in clipData and a single pick in data.data;
            // handleScreenshotResult handles both shapes.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        @Suppress("DEPRECATION")
        startActivityForResult(
            Intent.createChooser(intent, "选择截图"),
            requestCode
        )
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or an empty result is ignored, so earlier selections stay in place.
        if (resultCode != Activity.RESULT_OK || data == null) return

        when (requestCode) {
            REQUEST_APK -> {
                // A new APK pick replaces the previous URI and starts a fresh parse right away.
                apkUri = data.data
                binding.tvApkFile.text = getFileName(apkUri) ?: "已选择文件"
                binding.tvApkFile.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.text_primary)
                )
                // 自动触发 APK 解析
                startParseApk()
            }
            REQUEST_ICON -> {
                iconUri = data.data
                binding.tvIconFile.text = getFileName(iconUri) ?: "已选择"
                binding.tvIconFile.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.text_primary)
                )
            }
            REQUEST_SCREENSHOTS -> {
                handleScreenshotResult(data)
            }
        }
    }

    // ========== APK 解析 ==========

    /**
     * 开始解析已选择的 APK
     */
    private fun startParseApk() {
        // Nothing to parse until an APK has been picked.
        val uri = apkUri ?: return

        // 显示解析进度
        showParseProgress(true, "正在解析 APK...")

        // Runs on IO because the APK copy can be large. The view lifecycle scope cancels the work
        // when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 将 URI 转为 RequestBody（APK 文件较大，用流式读取）
                val fileName = getFileName(uri) ?: "app.apk"
                val inputStream = requireContext().contentResolver.openInputStream(uri)
                // localFileName drops any directory parts of the display name, so the temp file
                // stays directly in cacheDir; for example "dir/app.apk" becomes "parse_app.apk".
                val tempFile = java.io.File(requireContext().cacheDir, "parse_${localFileName(fileName)}")

                // If openInputStream returned null, nothing is copied and the temp file is left
                // empty.
                java.io.FileOutputStream(tempFile).use { output ->
                    inputStream?.copyTo(output)
                }
                inputStream?.close()

                val requestBody = tempFile.asRequestBody(
                    "application/vnd.android.package-archive".toMediaTypeOrNull()
                )
                // Form field name expected by the parse request.
                val apkPart = MultipartBody.Part.createFormData("apk", fileName, requestBody)

                // 截图（如果有的话）
                val screenshots = buildScreenshotParts()

                // 调用解析接口
                viewModel.parseApk(apkPart, screenshots.ifEmpty { null })

            } catch (e: Exception) {
                // UI work has to move to the main thread, so read or copy failures hide the
                // progress bar and show a toast from there.
                launch(Dispatchers.Main) {
                    showParseProgress(false)
                    DialogHelper.toastError(requireContext(), "读取APK翻车了: ${e.message}")
                }
            }
        }
    }

    /**
     * 自动回填解析结果到表单字段
     */
    private fun autoFillForm(data: ApkParseData) {
        // Only non-empty parsed values overwrite a field, so text the user already typed survives
        // fields the parse left blank.
        parsedData = data

        // 应用名称
        if (!data.appLabel.isNullOrEmpty()) {
            binding.etName.setText(data.appLabel)
        } else if (!data.packageName.isNullOrEmpty()) {
            // Fallback when there is no label: the last segment of the package name, e.g.
            // "com.example.notes" gives "notes".
            binding.etName.setText(data.packageName.substringAfterLast("."))
        }

        // 版本号
        if (!data.versionName.isNullOrEmpty()) {
            binding.etVersion.setText(data.versionName)
        }

        // 最低系统版本
        if (!data.minAndroidVersion.isNullOrEmpty()) {
            binding.etMinOsVersion.setText(data.minAndroidVersion)
        }

        // 权限列表
        if (data.permissions.isNotEmpty()) {
            binding.etPermissions.setText(data.getPermissionsText())
        }

        // 构建解析摘要
        val summary = buildString {
            // Lines for nullable values appear only when present, while the three counts are
            // always listed. The icon line reports either extraction or the parse error, and is
            // omitted when neither exists.
            append("解析成功(＾▽＾)！\n")
            data.packageName?.let { append("包名: $it\n") }
            data.versionName?.let { append("版本: $it\n") }
            data.versionCode?.let { append("版本号: $it\n") }
            data.appLabel?.let { append("应用名: $it\n") }
            data.minAndroidVersion?.let { append("最低Android: $it\n") }
            data.targetAndroidVersion?.let { append("目标Android: $it\n") }
            append("权限数: ${data.permissionsCount}\n")
            data.fileSizeReadable?.let { append("文件大小: $it\n") }
            append("Activity数: ${data.activitiesCount}\n")
            append("Service数: ${data.servicesCount}\n")
            if (data.iconUrl != null) {
                append("图标: 已提取\n")
            } else if (data.parseError != null) {
                append("图标提取失败: ${data.parseError}\n")
            }
        }

        // trim removes the newline left after the last appended line.
        binding.tvParseSummary.text = summary.trim()
        binding.llParseResult.visibility = View.VISIBLE

        // 如果没有图标，提示用户手动上传
        if (data.iconUrl == null) {
            binding.tvIconFile.text = "建议手动选择图标（APK未包含标准图标）"
            binding.tvIconFile.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.accent)
            )
        }
    }

    // ========== 数据观察 ==========

    private fun observeViewModel() {
        // 解析中状态
        viewModel.isParsing.observe(viewLifecycleOwner) { loading ->
            binding.pbParse.visibility = if (loading) View.VISIBLE else View.GONE
            binding.zhLoading.visibility = if (loading) View.VISIBLE else View.GONE
            if (loading) binding.zhLoading.setMode(3)
            // Disabling the APK button while parsing prevents a second parse from starting on top
            // of the first.
            binding.btnSelectApk.isEnabled = !loading
        }

        // 解析结果
        viewModel.parseResult.observe(viewLifecycleOwner) { result ->
            when (result) {
                is UploadAppViewModel.ParseResult.Success -> {
                    // On success the bar is hidden but a status message stays visible.
                    showParseProgress(false, "解析完成，请核对并补充信息")
                    autoFillForm(result.data)
                }
                is UploadAppViewModel.ParseResult.Error -> {
                    showParseProgress(false)
                    DialogHelper.toastError(requireContext(), "解析翻车: ${result.message}")
                    // 解析失败不阻塞提交
                    binding.llParseResult.visibility = View.VISIBLE
                    binding.tvParseSummary.text = "解析失败，可手动填写信息\n${result.message}"
                    binding.tvParseSummary.setTextColor(android.graphics.Color.parseColor("#F85149"))
                }
            }
        }

        // 提交中状态
        viewModel.isSubmitting.observe(viewLifecycleOwner) { loading ->
            binding.btnSubmit.isEnabled = !loading
            // While submitting, the button is disabled and relabelled, so one submission runs at a
            // time from this button.
            binding.btnSubmit.setButtonText(if (loading) "提交中..." else "提交应用")
        }

        // 提交结果
        viewModel.submitResult.observe(viewLifecycleOwner) { result ->
            when (result) {
                is UploadAppViewModel.UploadResult.Success -> {
                    showSuccessDialog(result.response)
                }
                is UploadAppViewModel.UploadResult.Error -> {
                    DialogHelper.toastError(requireContext(), result.message)
                }
            }
        }
    }

    /**
     * 解析进度条 + 状态文字
     */
    private fun showParseProgress(show: Boolean, message: String? = null) {
        // Passing no message hides the status text as well as the bar.
        binding.pbParse.visibility = if (show) View.VISIBLE else View.GONE
        if (message != null) {
            binding.tvParseStatus.text = message
            binding.tvParseStatus.visibility = View.VISIBLE
        } else {
            binding.tvParseStatus.visibility = View.GONE
        }
    }

    // ========== 提交表单 ==========

    private fun submitForm() {
        val name = binding.etName.text.toString().trim()

        // The name is the only field checked before submitting.
        if (name.isEmpty()) {
            DialogHelper.toastWarn(requireContext(), "应用名称是必填的呀~")
            return
        }

        val categoryPos = binding.spinnerCategory.selectedItemPosition
        // Position 0 is the placeholder that loadCategories inserts, so position p maps to
        // categories[p - 1]; position 2 gives categories[1]. Position 0, or a position past the
        // list, gives "", which is later sent as no part.
        val categoryId = if (categoryPos > 0 && categoryPos <= categories.size) {
            categories[categoryPos - 1].id
        } else ""

        // 构建屏幕尺寸 JSON 数组
        val screenSizesJson: String? = binding.etScreenSizes.text.toString().trim()
            .ifEmpty { null }?.let {
                "[" + it.split(",", "，").joinToString(",") { s -> """"${s.trim()}"""" } + "]"
            }

        // 构建支持语言 JSON 数组
        val languagesJson: String? = binding.etSupportedLanguages.text.toString().trim()
            .ifEmpty { null }?.let {
                "[" + it.split("、", ",", "，").joinToString(",") { s -> """"${s.trim()}"""" } + "]"
            }

        // The spinner position indexes this fixed list of server values. An out-of-range position,
        // such as -1 with nothing selected, falls back to the first value.
        val appSource = listOf("opensource", "official", "third_party")
            .getOrElse(binding.spinnerAppSource.selectedItemPosition) { "opensource" }

        val licenseType = listOf("freeware", "opensource", "shareware", "commercial")
            .getOrElse(binding.spinnerLicenseType.selectedItemPosition) { "freeware" }

        // 捕获所有 UI 值（在主线程）
        val version = binding.etVersion.text.toString().trim()
        val shortDesc = binding.etShortDesc.text.toString().trim()
        val description = binding.etDescription.text.toString().trim()
        val devDpi = binding.etDpi.text.toString().trim()
        val minOsVersion = binding.etMinOsVersion.text.toString().trim()
        val changelog = binding.etChangelog.text.toString().trim()
        val devName = binding.etDeveloperName.text.toString().trim()
        val devWebsite = binding.etDeveloperWebsite.text.toString().trim()
        val devEmail = binding.etDeveloperEmail.text.toString().trim()
        val hasAds = binding.cbHasAds.isChecked
        val requiresRoot = binding.cbRequiresRoot.isChecked
        val permissions = binding.etPermissions.text.toString().trim()

        // 文件转换在 IO 线程执行，避免阻塞 UI
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // A missing URI or a failed copy both yield a null part, and submission goes ahead
            // without that file.
            val pkgPart = apkUri?.let {
                createMultipartPart(it, "package", "app.apk", "application/vnd.android.package-archive")
            }
            val icoPart = iconUri?.let {
                // No MIME type is passed, so createMultipartPart uses the resolver's type for the
                // icon.
                createMultipartPart(it, "icon", "icon.png", null)
            }
            val scrParts = buildScreenshotParts()

            // Back on the main thread for requireContext, AuthManager and the view model call.
            launch(Dispatchers.Main) {
                // The auth header is sent only when logged in; otherwise the token is null.
                val authToken = AuthManager.getInstance(requireContext()).let {
                    if (it.isLoggedIn) it.authHeader() else null
                }

                viewModel.submitAppMultipart(
                    token = authToken,
                    packageFile = pkgPart,
                    icon = icoPart,
                    screenshots = scrParts.ifEmpty { null },
                    name = textBody(name),
                    version = textBody(version),
                    categoryId = textBody(categoryId.ifEmpty { null }),
                    shortDesc = textBody(shortDesc.ifEmpty { null }),
                    description = textBody(description.ifEmpty { null }),
                    dpi = textBody(devDpi.ifEmpty { null }),
                    screenSizes = textBody(screenSizesJson),
                    minOsVersion = textBody(minOsVersion.ifEmpty { null }),
                    supportedLanguages = textBody(languagesJson),
                    changelog = textBody(changelog.ifEmpty { null }),
                    developerName = textBody(devName.ifEmpty { null }),
                    developerWebsite = textBody(devWebsite.ifEmpty { null }),
                    developerEmail = textBody(devEmail.ifEmpty { null }),
                    appSource = textBody(appSource),
                    hasAds = textBody(if (hasAds) "true" else "false"),
                    requiresRoot = textBody(if (requiresRoot) "true" else "false"),
                    permissions = textBody(permissions.ifEmpty { null }),
                    licenseType = textBody(licenseType)
                )
            }
        }
    }

    // ========== 工具方法 ==========

    private fun textBody(value: String?): RequestBody? {
        // Maps both null and "" to null; any other value becomes a text/plain body.
        return value?.ifEmpty { null }?.let {
            it.toRequestBody("text/plain".toMediaTypeOrNull())
        }
    }

    /**
     * Copies the URI's content to a cache file and wraps it as a form part. The media type comes
     * from the argument, then the resolver, then application/octet-stream. Any exception returns
     * null, dropping the part without a message.
     */
    private fun createMultipartPart(
        uri: Uri, partName: String, defaultFileName: String, mimeType: String?
    ): MultipartBody.Part? {
        try {
            val fileName = getFileName(uri) ?: defaultFileName
            val mediaType = mimeType?.toMediaTypeOrNull()
                ?: requireContext().contentResolver.getType(uri)?.toMediaTypeOrNull()
                ?: "application/octet-stream".toMediaTypeOrNull()

            val inputStream = requireContext().contentResolver.openInputStream(uri)
            val tempFile = java.io.File(
                requireContext().cacheDir,
                "submit_${System.currentTimeMillis()}_${localFileName(fileName)}"
            )

            java.io.FileOutputStream(tempFile).use { output ->
                inputStream?.copyTo(output)
            }
            inputStream?.close()

            return MultipartBody.Part.createFormData(
                partName, fileName, tempFile.asRequestBody(mediaType)
            )
        } catch (e: Exception) {
            return null
        }
    }

    private fun buildScreenshotParts(): List<MultipartBody.Part> {
        // mapIndexedNotNull drops screenshots whose copy failed. Every part is labelled
        // image/jpeg, whatever the source format.
        return screenshotUris.mapIndexedNotNull { index, uri ->
            createMultipartPart(uri, "screenshots", "screenshot_${index + 1}.jpg", "image/jpeg")
        }
    }

    @Suppress("DEPRECATION")
    private fun handleScreenshotResult(data: Intent) {
        val clipData = data.clipData
        // clipData is present for multi-select results; otherwise the single URI is in data.data.
        if (clipData != null) {
            val remaining = MAX_SCREENSHOTS - screenshotUris.size
            // Only the first `remaining` items are considered. With 6 stored and 4 picked,
            // remaining is 2, so items 0 and 1 are checked; a duplicate among them is skipped
            // without taking a later item, so fewer than 2 may be added.
            val count = minOf(clipData.itemCount, remaining)
            for (i in 0 until count) {
                val uri = clipData.getItemAt(i).uri
                if (uri !in screenshotUris) screenshotUris.add(uri)
            }
        } else {
            data.data?.let {
                // A single pick is added only while there is room and the URI is new.
                if (screenshotUris.size < MAX_SCREENSHOTS && it !in screenshotUris) {
                    screenshotUris.add(it)
                }
            }
        }
        updateScreenshotUI()
    }

    private fun updateScreenshotUI() {
        // Each call rebuilds the list, so removeAllViews runs first to avoid repeating earlier
        // rows.
        binding.tvScreenshotCount.text = "已选 ${screenshotUris.size} 张"
        if (screenshotUris.isNotEmpty()) {
            binding.llScreenshotList.visibility = View.VISIBLE
            binding.llScreenshotList.removeAllViews()
            screenshotUris.forEachIndexed { index, uri ->
                val fileName = getFileName(uri)
                val tv = TextView(requireContext()).apply {
                    text = "${index + 1}. $fileName"
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
                    textSize = 12f
                    // Padding values are raw pixels.
                    setPadding(0, 4, 0, 4)
                }
                binding.llScreenshotList.addView(tv)
            }
        } else {
            binding.llScreenshotList.visibility = View.GONE
        }
    }

    private fun localFileName(name: String): String {
        // File.name returns the part after the last separator, e.g. "a/b.png" gives "b.png".
        return java.io.File(name).name
    }

    private fun getFileName(uri: Uri?): String? {
        // A null URI gives null. The DISPLAY_NAME query falls back to lastPathSegment when the
        // cursor is null, the column is missing, the cursor is empty or the query throws; use
        // closes the cursor.
        if (uri == null) return null
        return try {
            requireContext().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
            }
        } catch (e: Exception) { uri.lastPathSegment }
            ?: uri.lastPathSegment
    }

    private fun loadCategories() {
        // Runs on the main dispatcher of the view lifecycle scope, so it can set the spinner
        // adapter directly.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A separate repository instance from the one inside the view model.
                val repo = AppRepository(RetrofitClient.apiService)
                val response = repo.getCategories()
                // On a failed response or an exception, categories stays empty and the spinner
                // keeps its previous adapter, so submit sends no category.
                if (response.isSuccessful) {
                    categories = response.body()?.data ?: emptyList()
                    val names = categories.map { it.name }.toMutableList().apply {
                        // This placeholder at index 0 creates the offset of one that submitForm
                        // subtracts.
                        add(0, "请选择分类")
                    }
                    binding.spinnerCategory.adapter = ArrayAdapter(
                        requireContext(), android.R.layout.simple_spinner_item, names
                    ).apply {
                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * 上传成功后展示解析结果
     */
    private fun showSuccessDialog(response: UploadAppResponse) {
        // The APK section appears only when the response carries APK data. It lists details when
        // that parse succeeded and otherwise only the error.
        val sb = StringBuilder()
        sb.append(response.message).append("\n\n")
        sb.append("应用ID: ${response.id}\n")
        sb.append("名称: ${response.name}\n")
        sb.append("版本: ${response.version}\n")
        sb.append("状态: ${response.status}\n")

        response.apk?.let { apk ->
            sb.append("\n--- APK 解析结果 ---\n")
            sb.append("解析成功: ${apk.apkParseSuccess}\n")
            if (apk.apkParseSuccess) {
                apk.packageName?.let { sb.append("包名: $it\n") }
                apk.versionName?.let { sb.append("版本名: $it\n") }
                apk.versionCode?.let { sb.append("版本号: $it\n") }
                apk.appLabel?.let { sb.append("应用标签: $it\n") }
                apk.minAndroidVersion?.let { sb.append("最低Android: $it\n") }
                apk.targetAndroidVersion?.let { sb.append("目标Android: $it\n") }
                sb.append("权限数: ${apk.permissionsCount}\n")
                sb.append("Activity数: ${apk.activitiesCount}\n")
                sb.append("Service数: ${apk.servicesCount}\n")
                apk.fileSizeReadable?.let { sb.append("文件大小: $it\n") }
                sb.append("图标提取: ${apk.iconExtracted}\n")
            } else {
                apk.apkParseError?.let { sb.append("解析错误: $it\n") }
            }
        }

        // Not cancelable: the OK button is the only way out, and it navigates back.
        AlertDialog.Builder(requireContext(), R.style.Theme_ZhShop_Dark)
            .setTitle("上传成功")
            .setMessage(sb.toString())
            .setPositiveButton("确定") { _, _ ->
                findNavController().navigateUp()
            }
            .setCancelable(false)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references once the view is destroyed; any later binding access throws.
        _binding = null
    }
}
