/*
 * Shows one app's detail screen and handles what it offers: download, like, report, version
 * history and taps on spec rows. onCreate takes the app either as JSON in the intent, which is
 * drawn at once, or as a bare id. fetchFullDetails then loads the server copy, and bindDetailRows
 * turns an AppItem into a list of DetailRow values that the adapter gets in one submit. The fields
 * app, appId and isLiked are shared by every callback. Network callbacks switch back with
 * runOnUiThread before touching those fields or the adapter. Like state is first read from local
 * favorites, then corrected by checkAppStatus, and flipped by toggleLike only after the server
 * accepts the change.
 */
package com.eltetor.zhshop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.FavoritesManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.model.AppStatus
import com.eltetor.zhshop.model.AppVersion
import com.eltetor.zhshop.ui.DetailAdapter
import com.eltetor.zhshop.ui.DetailRow
import com.eltetor.zhshop.ui.SpecAction
import com.eltetor.zhshop.ui.SpecItem
import com.eltetor.zhshop.ui.UserProfileDialog
import com.eltetor.zhshop.util.CompatibilityChecker
import com.eltetor.zhshop.util.PermissionHelper
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.SpringItemAnimator
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class AppDetailActivity : BaseActivity() {

    /**
     * Assigned in onCreate before setupRecyclerView runs; onResume still checks isInitialized
     * before restyling it.
     */
    private lateinit var recyclerView: WearableRecyclerView
    /**
     * Created once in setupRecyclerView; every later render goes through submitRows or the header
     * and warning update methods, never through a new adapter.
     */
    private lateinit var adapter: DetailAdapter
    /**
     * Only its access token is read here: a null token means a guest, which skips the status check
     * and sends like taps to the login screen.
     */
    private var authManager: AuthManager? = null
    /**
     * Current model, seeded from the intent JSON when given and replaced by each successful
     * fetchFullDetails parse, so adapter callbacks read it at tap time and see the newest copy.
     */
    private var app: AppItem? = null
    /**
     * Id from EXTRA_APP_ID; preferred over app?.id as the target for likes and reports, and the
     * only id that onResume re-checks status for.
     */
    private var appId: String? = null
    /**
     * Mirrors the header heart; it is changed only on the main thread, by the favorites lookup,
     * the status check or a successful like toggle.
     */
    private var isLiked = false

    // 预设举报原因列表（最后一条触发自定义输入）
    private val presetReasons = arrayOf(
        "色情低俗内容",
        "赌博 / 诈骗 / 虚假宣传",
        "广告欺诈 / 诱导下载",
        "恶意扣费或内购陷阱",
        "病毒、木马或恶意行为",
        "侵犯版权 / 未经授权转载",
        "泄露隐私或滥用权限",
        "应用无法运行或严重闪退",
        "其他（自定义原因）"
    )

    /**
     * Layout and background come first so the list view exists before setupRecyclerView installs
     * the adapter that bindDetailRows submits to.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_detail)
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.DETAIL)

        authManager = AuthManager(this)
        recyclerView = findViewById(R.id.detailRecyclerView)

        setupRecyclerView()

        // When both extras are present the JSON branch wins; the id-only branch shows an empty
        // list until the fetch returns, and with neither extra the screen closes.
        appId = intent.getStringExtra("EXTRA_APP_ID")
        val appJson = intent.getStringExtra("EXTRA_APP_JSON")

        if (appJson != null) {
            // The passed JSON is drawn right away so the page is not blank while the full detail
            // request is in flight; the fetched copy may redraw it later.
            app = Gson().fromJson(appJson, AppItem::class.java)
            // Starting like state comes from local favorites and is overwritten by checkAppStatus
            // when the server reports a different value.
            isLiked = FavoritesManager.isFavorite(this, app!!.id)
            bindDetailRows(app!!, isLiked)
            fetchFullDetails(app!!.id)
            checkAppStatus(app!!.id)
        } else if (appId != null) {
            fetchFullDetails(appId!!)
            checkAppStatus(appId!!)
        } else {
            finish()
        }
    }

    /**
     * Reapplies list and background styles, which may have been changed on another screen, and
     * refreshes like state; the refresh uses appId only, so a screen opened with just JSON gets no
     * status call here.
     */
    override fun onResume() {
        super.onResume()
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.DETAIL)
        appId?.let { checkAppStatus(it) }
    }

    /**
     * Builds the adapter with one callback per interactive row kind; every callback reads the app
     * field when tapped, not when built, so it acts on the latest fetched model.
     */
    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        // 弹性条目动画，设置失败时忽略
        runCatching { recyclerView.itemAnimator = SpringItemAnimator() }
        adapter = DetailAdapter(
            onDownloadClick = {
                app?.let {
                    // 所有下载地址一并交给 DownloadActivity
                    val multiUrls = it.effectiveDownloadUrls
                    val downloadUrl = it.packageUrl
                    // The tap is refused only when all three are missing: no effective URLs, a
                    // blank or null packageUrl, and no positive packageSize; e.g. no URLs, null
                    // packageUrl and packageSize 0 shows the toast.
                    val hasNoPackage = multiUrls.isEmpty() && (downloadUrl == null || downloadUrl.isBlank()) && (it.packageSize == null || it.packageSize <= 0)
                    if (hasNoPackage) {
                        Toast.makeText(this, "该应用暂未提供下载包", Toast.LENGTH_SHORT).show()
                        return@let
                    }
                    // The download screen and the server-side download count are started together;
                    // recordDownload runs in the background and its result is not awaited.
                    startDownload(multiUrls, it.name, it.id)
                    recordDownload(it.id)
                }
            },
            onLikeClick = {
                toggleLike()
            },
            onReportClick = {
                showReportDialog()
            },
            onVersionClick = { version -> handleVersionClick(version) },
            // 点击上传者：弹出用户信息对话框
            onDeveloperClick = { uploaderId, uploaderName ->
                UserProfileDialog(
                    context = this@AppDetailActivity,
                    userId = uploaderId,
                    initialUsername = uploaderName,
                    initialAvatarUrl = app?.uploader?.avatarUrl
                ).show()
            },
            // 规格行点击回调（复制/跳转/邮件/用户）
            onSpecAction = { item ->
                when (item.actionType) {
                    SpecAction.COPY -> {
                        // actionData, when set, overrides the shown value, so a row can display
                        // one text and copy another; the row label also serves as the clip label.
                        val payload = item.actionData ?: item.value
                        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText(item.label, payload))
                        Toast.makeText(this@AppDetailActivity, "已复制 ${item.label}: $payload", Toast.LENGTH_SHORT).show()
                    }
                    SpecAction.OPEN_URL -> {
                        val raw = item.actionData ?: item.value
                        // 自动补全 scheme
                        val url = when {
                            // Any value without an http or https prefix gets https prepended, so a
                            // bare host name opens over https.
                            raw.startsWith("http://") || raw.startsWith("https://") -> raw
                            else -> "https://$raw"
                        }
                        // startActivity throws when no installed app can handle the intent;
                        // runCatching turns that into a toast instead of a crash.
                        runCatching {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }.onFailure {
                            Toast.makeText(this@AppDetailActivity, "无法打开链接: $url", Toast.LENGTH_SHORT).show()
                        }
                    }
                    SpecAction.SEND_EMAIL -> {
                        val email = item.actionData ?: item.value
                        runCatching {
                            // A mailto URI with ACTION_SENDTO targets mail clients only; if none
                            // is installed the catch copies the address so the user still gets it.
                            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
                        }.onFailure {
                            // 找不到邮件客户端，退化为复制
                            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("email", email))
                            Toast.makeText(this@AppDetailActivity, "已复制支持邮箱: $email", Toast.LENGTH_SHORT).show()
                        }
                    }
                    SpecAction.OPEN_USER -> {
                        // The user id falls back from the row's own data to the developer id and
                        // then the uploader id; if all are null or blank the tap does nothing.
                        val uid = item.actionData ?: app?.developer?.id ?: app?.uploader?.userId
                        if (!uid.isNullOrBlank()) {
                            // 弹出用户信息对话框
                            UserProfileDialog(
                                context = this@AppDetailActivity,
                                userId = uid,
                                initialUsername = item.value,
                                initialAvatarUrl = app?.uploader?.avatarUrl
                            ).show()
                        }
                    }
                    SpecAction.NONE -> { /* no-op */ }
                }
            }
        )
        recyclerView.adapter = adapter
    }

    /**
     * Rebuilds the whole row list from one AppItem and submits it at once, so a second call
     * replaces every row. Rows go in this order: header, screenshots, description, changelog,
     * specs, permissions, versions. The compatibility check runs last because it updates rows that
     * have already been submitted.
     */
    private fun bindDetailRows(app: AppItem, liked: Boolean) {
        // Size text prefers the apk's readable size, then apkMetadata's, then a formatted
        // packageSize; e.g. 1572864 bytes becomes "1.5 MB", and a missing or non-positive size
        // gives the unknown-size placeholder.
        val size = app.apk?.fileSizeReadable ?: app.apkMetadata?.fileSizeReadable
            ?: if (app.packageSize != null && app.packageSize > 0) formatFileSize(app.packageSize) else "未知大小"

        // 头部副标题：评分 · 下载 · 大小
        val subtitle = "${app.avgRating} ★  ·  ${app.downloadCount} 下载  ·  $size"

        // === 1) 头部 ===
        // 头部带上分类与专区标签
        val rows = mutableListOf<DetailRow>()
        rows.add(
            DetailRow.Header(
                iconUrl = app.effectiveIconUrl,
                name = app.name,
                stats = subtitle,
                packageUrl = app.packageUrl,
                isLiked = liked,
                shortDesc = app.shortDesc,
                categoryName = app.category?.name,
                zoneName = app.zone?.name
            )
        )

        // === 1.5) 应用截图 ===
        // 兼容两种字段：
        //   ① screenshot_urls: List<String>          —— 直链数组
        //   ② screenshots: 字符串或对象（url/image_url/src/file_url）
        val screenshotUrls = mutableListOf<String>()
        app.screenshotUrls?.let { screenshotUrls.addAll(it) }
        app.screenshots?.forEach { jsonEl ->
            when {
                // 直接是 URL 字符串
                jsonEl.isJsonPrimitive -> {
                    // Blank strings are dropped so no empty image slot is created.
                    val s = jsonEl.asString; if (s.isNotBlank()) screenshotUrls.add(s)
                }
                // 是对象，取其中的图片 URL（兼容 url/image_url/src/file_url 多种字段）
                jsonEl.isJsonObject -> {
                    val obj = jsonEl.asJsonObject
                    // Keys are tried in this fixed order and the first one present supplies the
                    // URL; objects with none of them are skipped.
                    val s = obj.get("url")?.asString
                        ?: obj.get("image_url")?.asString
                        ?: obj.get("src")?.asString
                        ?: obj.get("file_url")?.asString
                    if (!s.isNullOrBlank()) screenshotUrls.add(s)
                }
            }
        }
        if (screenshotUrls.isNotEmpty()) rows.add(DetailRow.Screenshots(screenshotUrls.distinct()))

        // === 2) 简介 ===
        val rawDesc = app.description?.takeIf { it.isNotBlank() } ?: (app.shortDesc ?: "暂无详细介绍")
        // The description falls back to the short description and then a placeholder; the short
        // description is also passed on its own so the row can show both.
        rows.add(DetailRow.Description(rawDesc, app.shortDesc))

        // === 2.1) 更新日志 ===
        if (!app.changelog.isNullOrBlank()) rows.add(DetailRow.Changelog(app.changelog))

        // === 2.2) 技术规格 ===
        val specs = mutableListOf<SpecItem>()
        // 开发者
        app.effectiveDeveloperName.takeIf { it.isNotBlank() }?.let {
            // The developer row opens the user dialog through OPEN_USER, whose handler finds the
            // user id at tap time.
            specs.add(SpecItem("开发者", it, SpecAction.OPEN_USER))
        }

        // 包名（点击复制）
        app.effectivePackageName?.takeIf { it.isNotBlank() }?.let {
            // The package name is both shown and copied, since it is passed as the value and as
            // the action data.
            specs.add(SpecItem("应用包名", it, SpecAction.COPY, it))
        }

        // 版本（约定格式：名称 (Code: 编码)）
        val vName = app.effectiveVersionName
        val vCode = app.effectiveVersionCode
        // With versionCode 12 and name "1.2.0" the row reads "1.2.0 (Code: 12)"; without a code
        // only the name is shown.
        val verStr = if (vCode != null) "$vName (Code: $vCode)" else vName
        specs.add(SpecItem("版本信息", verStr))

        // 包大小
        if (size.isNotBlank() && size != "未知大小") specs.add(SpecItem("安装包大小", size))

        // 安卓系统要求：拼装「minOs+ (目标 X)」
        val minOs = app.effectiveMinOs
        val targetOs = app.effectiveTargetOs
        // With minOs "8.0" and targetOs "13" this builds "Android 8.0+" followed by the target
        // part in parentheses; with only a target it uses the target prefix form; with neither the
        // row is left out.
        val osReq = buildString {
            if (!minOs.isNullOrBlank()) append("Android $minOs+")
            if (!targetOs.isNullOrBlank()) {
                if (isNotEmpty()) append(" (目标 Android $targetOs)")
                else append("目标 Android $targetOs")
            }
        }
        if (osReq.isNotBlank()) specs.add(SpecItem("系统要求", osReq))

        // 应用分类：分类与专区合并显示，如 "分类 · 专区"；没有分类则显示 "未分类"
        val catName = app.category?.name?.takeIf { it.isNotBlank() } ?: "未分类"
        val zoneName = app.zone?.name?.takeIf { it.isNotBlank() }
        // e.g. category "Tools" with zone "Watch" gives "Tools · Watch"; without a category the
        // uncategorized placeholder is shown, even when a zone exists.
        val catDisplay = if (zoneName != null) "$catName · $zoneName" else catName
        specs.add(SpecItem("应用分类", catDisplay))

        // 官方网站/支持邮箱/源码仓库（可点击）
        app.developerWebsite?.takeIf { it.isNotBlank() }?.let {
            specs.add(SpecItem("官方网站", it, SpecAction.OPEN_URL, it))
        }
        app.developerEmail?.takeIf { it.isNotBlank() }?.let {
            specs.add(SpecItem("支持邮箱", it, SpecAction.SEND_EMAIL, it))
        }
        app.appSource?.takeIf { it.isNotBlank() }?.let {
            specs.add(SpecItem("源码仓库", it, SpecAction.OPEN_URL, it))
        }
        app.licenseType?.takeIf { it.isNotBlank() }?.let {
            specs.add(SpecItem("开源/许可", it))
        }

        // 安全与特性：备份与调试标记先看 apkMetadata，再看 apk
        val securityParts = mutableListOf<String>()
        // Root and ads always add one entry each, so this row is never empty; null flags count as
        // false.
        securityParts.add(if (app.requiresRoot == true) "需要 Root 权限" else "无需 Root")
        securityParts.add(if (app.hasAds == true) "含应用内广告" else "无广告纯净版")
        // Each flag counts as set if either metadata source says true; only set flags add an
        // entry.
        val allowBackup = app.apkMetadata?.allowsBackup == true || app.apk?.allowsBackup == true
        if (allowBackup) securityParts.add("支持系统备份")
        val debuggable = app.apkMetadata?.debuggable == true || app.apk?.debuggable == true
        if (debuggable) securityParts.add("Debug 调试版")
        specs.add(SpecItem("安全与特性", securityParts.joinToString(" · ")))

        // “语言 / 屏幕 / DPI”拼装为单行展示（避免细碎三行）
        val langStr = app.supportedLanguages?.takeIf { it.isNotEmpty() }?.joinToString("、")
        val screenStr = app.screenSizes?.takeIf { it.isNotEmpty() }?.joinToString("、")
        val dpiStr = app.dpi?.takeIf { it.isNotBlank() }
        // Only the parts that are present are joined; e.g. languages only gives a single "语言: ..."
        // entry, and with none the row at 316 is skipped.
        val tech = listOfNotNull(
            langStr?.let { "语言: $it" },
            screenStr?.let { "屏幕: $it" },
            dpiStr?.let { "DPI: $it" }
        ).joinToString(" · ")
        if (tech.isNotBlank()) specs.add(SpecItem("语言与适配", tech))

        // 时间记录（更新/上架），只取日期部分
        val updDate = app.updatedAt?.split("T")?.getOrNull(0) ?: app.updatedAt
        val updStr = updDate?.trim()
        val crdDate = app.createdAt?.split("T")?.getOrNull(0) ?: app.createdAt
        val crdStr = crdDate?.trim()
        // With both dates the result is "最近更新: X · 上架: Y"; with only the creation date it switches
        // to the standalone "上架时间" form.
        val recStr = buildString {
            if (!updStr.isNullOrBlank()) append("最近更新: $updStr")
            if (!crdStr.isNullOrBlank()) {
                if (isNotEmpty()) append(" · 上架: $crdStr")
                else append("上架时间: $crdStr")
            }
        }
        if (recStr.isNotBlank()) specs.add(SpecItem("时间记录", recStr))

        // The specs row is always added, since version, category and security entries are always
        // present.
        rows.add(DetailRow.TechSpecs(specs))

        // === 2.5) 权限声明 ===
        val perms = app.effectivePermissions
        if (perms.isNotEmpty()) {
            // Each raw permission string is turned into a display item by PermissionHelper before
            // the row is built.
            val permItems = perms.map { PermissionHelper.parse(it) }
            rows.add(DetailRow.Permissions(permItems))
        }

        // === 3) 历史版本：按版本号降序 ===
        val histVersions = app.versions?.filterNotNull()
            ?.sortedWith(compareByDescending<AppVersion> { it.versionCode }.thenByDescending { it.createdAt })
            ?: emptyList()
        // Null versions are dropped, then sorted by versionCode descending with ties broken by
        // createdAt descending; the row is skipped when nothing remains.
        if (histVersions.isNotEmpty()) rows.add(DetailRow.Versions(histVersions))

        // 所有 rows 一次性提交给 Adapter
        adapter.submitRows(rows)

        // Runs on every bind, so a redraw re-evaluates compatibility against the new model.
        checkCompatibility(app)
    }

    /**
     * 客户端兼容性预检：兼容时清除警告，不兼容则延迟 200ms 显示警告信息；失败不影响详情展示。
     */
    private fun checkCompatibility(app: AppItem) {
        runCatching {
            // Any exception from the checker or adapter is swallowed by runCatching, so the rows
            // already submitted stay on screen.
            when (val res = CompatibilityChecker.check(app)) {
                is CompatibilityChecker.CompatResult.Ok -> {
                    // 兼容 → 清除可能残留的警告（详情被复用时）
                    adapter.updateCompatWarning(null)
                }
                is CompatibilityChecker.CompatResult.Warning -> {
                    // Multiple warnings are shown one per line.
                    val msgText = res.messages.joinToString("\n")
                    // Posted through the list view so the update runs on the main thread after the
                    // 200 ms delay; the Ok path clears any warning at once.
                    recyclerView.postDelayed({
                        adapter.updateCompatWarning(msgText)
                    }, 200)
                }
            }
        }
    }

    private fun formatFileSize(size: Long): String {
        if (size <= 0) return "未知大小"
        val units = arrayOf("B", "KB", "MB", "GB")
        // The unit is floor(log base 1024 of size); e.g. 500 gives index 0 and "500.0 B", while
        // 2048 gives index 1 and "2.0 KB".
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return String.format("%.1f %s", size / Math.pow(1024.0, digitGroups.toDouble()), units[digitGroups])
    }

    /**
     * 启动下载页，传入全部候选地址。
     * @param urlList 主地址列表
     * @param fallbackUrl 备用单地址（仅在地址列表为空时使用）
     */
    private fun startDownload(
        urlList: List<String>,
        appName: String,
        appId: String,
        fallbackUrl: String? = null
    ) {
        // The full list always travels as EXTRA_URL_LIST, even when it is empty.
        val intent = Intent(this, DownloadActivity::class.java)
        // 主地址列表（全量传递）
        intent.putStringArrayListExtra("EXTRA_URL_LIST", ArrayList(urlList))
        // 同时传主地址 + 备用地址单字段
        if (urlList.isNotEmpty()) {
            // EXTRA_URL and EXTRA_FALLBACK_URL repeat the first two list entries for readers of
            // single fields; e.g. three URLs send the whole list plus the first and second.
            intent.putExtra("EXTRA_URL", urlList[0])
            if (urlList.size > 1) intent.putExtra("EXTRA_FALLBACK_URL", urlList[1])
        } else if (!fallbackUrl.isNullOrBlank()) {
            // fallbackUrl is read only when urlList is empty; both call sites here leave it at its
            // null default.
            intent.putExtra("EXTRA_FALLBACK_URL", fallbackUrl)
        }
        intent.putExtra("EXTRA_APP_NAME", appName)
        intent.putExtra("EXTRA_APP_ID", appId)
        // The icon comes from the app field rather than a parameter, so a historical version
        // download still carries the current app's icon.
        app?.iconUrl?.let { intent.putExtra("EXTRA_ICON_URL", it) }
        startActivityWithFadeThrough(intent)
    }

    private fun toggleLike() {
        // Without an id from the intent the loaded app's id is used; with neither nothing is sent.
        val targetId = appId ?: app?.id ?: return
        // Without a token nothing is sent; the user is taken to login and has to tap again
        // afterwards.
        if (authManager?.getAccessToken() == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            return
        }

        val likeUrl = "${NetworkClient.BASE_URL}/android/apps/$targetId/like"
        // Current state picks the verb: liked sends DELETE to unlike, otherwise POST; OkHttp needs
        // a body for POST, so an empty one is attached.
        val method = if (isLiked) "DELETE" else "POST"

        val request = Request.Builder()
            .url(likeUrl)
            .method(method, "".toRequestBody(null))
            .build()

        val client = NetworkClient.getClient(this)
        // Local state changes only after a successful response; a network failure shows a toast,
        // and a non-success status changes nothing and shows nothing.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@AppDetailActivity, "操作失败", Toast.LENGTH_SHORT).show() }

            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        runOnUiThread {
                            // Flipped inside runOnUiThread so the field, header and local
                            // favorites change together; removal needs only an id, but adding
                            // needs the full app model.
                            isLiked = !isLiked
                            adapter.updateHeaderLiked(isLiked)
                            val currentApp = app
                            if (isLiked && currentApp != null) {
                                FavoritesManager.addFavorite(this@AppDetailActivity, currentApp)
                            } else if (!isLiked && app?.id != null) {
                                FavoritesManager.removeFavorite(this@AppDetailActivity, app!!.id)
                            }
                        }
                    }
                }
            }
        })
    }

    private fun checkAppStatus(id: String) {
        // Guests skip the call entirely; network and parse failures are ignored, which leaves the
        // current like state in place.
        if (authManager?.getAccessToken() == null) return
        val statusUrl = "${NetworkClient.BASE_URL}/android/apps/$id/my-status"
        val request = Request.Builder().url(statusUrl).build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val json = response.body?.string()
                    Log.d("AppDetail", "Response: $json") // Log raw JSON for debugging
                    if (response.isSuccessful && json != null) {
                        try {
                            val apiResponse: ApiResponse<AppStatus> = Gson().fromJson<ApiResponse<AppStatus>>(
                                json,
                                object : TypeToken<ApiResponse<AppStatus>>() {}.type
                            )
                            runOnUiThread {
                                // A missing data object counts as not liked; the header is touched
                                // only when the value actually differs.
                                val currentlyLiked = apiResponse.data?.isLiked == true
                                if (currentlyLiked != isLiked) {
                                    isLiked = currentlyLiked
                                    adapter.updateHeaderLiked(isLiked)
                                }
                            }
                        } catch (e: Exception) { }
                    }
                }
            }
        })
    }

    // 拉取完整详情；首次加载或关键字段（id/名称/更新日志/截图）有变化时才重新渲染
    private fun fetchFullDetails(id: String) {
        // GET /android/apps/{id} 返回完整详情
        val detailUrl = "${NetworkClient.BASE_URL}/android/apps/$id"
        val request = Request.Builder()
            .url(detailUrl).build()
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("AppDetail", "fetchFullDetails 网络失败: ${e.message}")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val json = response.body?.string()
                    Log.d("AppDetail", "fetchFullDetails response: $json")
                    // On a non-success status or an empty body the method returns quietly, keeping
                    // whatever the intent JSON drew, or an empty list when only an id was given.
                    if (!response.isSuccessful || json.isNullOrBlank()) return
                    val full = parseAppDetail(json)
                    if (full != null) {
                        runOnUiThread {
                            // While detailsLoaded is false, as on the first response, rows are
                            // always rebuilt even when the model matches the intent JSON; once it
                            // is set, an equal id, name, changelog and screenshot list skips the
                            // redraw.
                            val wasLoaded = detailsLoaded
                            val old = app
                            val isIdentical = old != null
                                    && old.id == full.id
                                    && old.name == full.name
                                    && old.changelog == full.changelog
                                    && old.screenshotUrls == full.screenshotUrls
                            // The field is replaced even when the redraw is skipped, so later taps
                            // use the fetched data.
                            app = full
                            if (wasLoaded && isIdentical) return@runOnUiThread
                            bindDetailRows(full, isLiked)
                            detailsLoaded = true
                        }
                    } else {
                        Log.e("AppDetail", "fetchFullDetails 解析失败")
                    }
                }
            }
        })
    }

    /**
     * Set after the first bind from fetched data; read only by fetchFullDetails when deciding
     * whether an unchanged response may skip the redraw.
     */
    private var detailsLoaded = false

    // 兼容三种返回格式：{ data: {...} } 包装、直接返回对象、手动提取 data 字段
    private fun parseAppDetail(json: String): AppItem? {
        val gson = Gson()
        // 尝试标准 { data: {...}} 包装
        try {
            val w = gson.fromJson<ApiResponse<AppItem>>(json, object :
                TypeToken<ApiResponse<AppItem>>() {}.type)
            if (w.data != null && w.data.id.isNotEmpty()) return w.data
        } catch (_: Exception) {}
        // 尝试直接返回 App 对象（无包装）
        try {
            val app = gson.fromJson(json, AppItem::class.java)
            if (app.id.isNotEmpty()) return app
        } catch (_: Exception) {}
        // 尝试提取 JSON 中的 data 字段
        try {
            val root = com.google.gson.JsonParser.parseString(json).asJsonObject
            val dataEl = root.get("data")
            if (dataEl != null && dataEl.isJsonObject) {
                val app = gson.fromJson(dataEl, AppItem::class.java)
                if (app.id.isNotEmpty()) return app
            }
        } catch (_: Exception) {}
        return null
    }

    /**
     * Records a download on the server without waiting: failures are ignored, and there is no
     * retry.
     */
    private fun recordDownload(id: String) {
        val url = "${NetworkClient.BASE_URL}/android/apps/$id/download"
        val body = "".toRequestBody(null)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                // The body is never read; closing the response releases the connection.
                response.close()
            }
        })
    }

    // ─────────────────────────────────────────────
    // 举报应用：预设原因列表，最后一项为自定义原因
    // 接口：POST /android/apps/{appId}/reports
    // Body: { reason: string }
    // ─────────────────────────────────────────────
    private fun showReportDialog() {
        // The report target prefers appId, then the loaded app's id; with neither, a toast is
        // shown and no dialog opens.
        val currentAppId = appId ?: app?.id ?: run {
            Toast.makeText(this, "应用信息缺失，无法举报", Toast.LENGTH_SHORT).show()
            return
        }
        val appName = app?.name ?: currentAppId
        AlertDialog.Builder(this)
            .setTitle("🚨 举报应用：$appName")
            .setItems(presetReasons.asList().toTypedArray()) { _, which ->
                val reason = presetReasons.getOrNull(which) ?: return@setItems
                // The last preset is the custom entry; choosing it opens a text dialog instead of
                // sending the preset's own text.
                if (which == presetReasons.size - 1) {
                    // 自定义选项，弹出输入框
                    showCustomReasonDialog(currentAppId)
                } else {
                    submitReport(currentAppId, reason)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showCustomReasonDialog(appId: String) {
        // Padding is in raw pixels; the field holds the free-text reason read when the positive
        // button is pressed.
        val input = EditText(this).apply {
            hint = "请输入举报原因（必填）"
            setPadding(36, 24, 36, 24)
            setTextIsSelectable(true)
        }
        AlertDialog.Builder(this)
            .setTitle("请描述举报原因")
            .setView(input)
            .setPositiveButton("提交举报") { _, _ ->
                val reason = input.text?.toString()?.trim() ?: ""
                when {
                    // Trimmed input shorter than two characters is rejected with a toast, and
                    // since the dialog closes anyway the user must start the report again.
                    reason.length < 2 -> Toast.makeText(this, "举报原因过短（至少 2 个字）", Toast.LENGTH_SHORT).show()
                    else -> submitReport(appId, reason)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 提交举报到统一接口 POST /android/apps/{appId}/reports
    private fun submitReport(appId: String, reason: String) {
        // A blank reason is stopped here before any request is built.
        if (reason.isBlank()) {
            Toast.makeText(this, "请填写举报原因", Toast.LENGTH_SHORT).show()
            return
        }
        val url = "${NetworkClient.BASE_URL}/android/apps/$appId/reports"
        val jsonType = "application/json; charset=utf-8".toMediaType()
        // Gson.toJson quotes and escapes the reason, so quote marks or newlines typed by the user
        // still give a valid JSON body.
        val bodyJson = "{\"reason\":${Gson().toJson(reason)}}"
        val request = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody(jsonType))
            .build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@AppDetailActivity, "举报提交失败：网络错误", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = response.body?.string()
                    // The message is read from a top-level message field or from data.message; an
                    // empty or non-JSON body ends in the catch and gives null.
                    val errMsg: String? = try {
                        val root = Gson().fromJson(text ?: "", JsonElement::class.java)
                        if (root.isJsonObject) {
                            val obj = root.asJsonObject
                            // 兼容 { message } / { code, message } / { data: {message} }
                            val mes = obj.get("message")?.takeIf { !it.isJsonNull }?.asString
                                ?: obj.getAsJsonObject("data")?.get("message")?.takeIf { !it.isJsonNull }?.asString
                            mes
                        } else null
                    } catch (_: Exception) { null }
                    val status: Int = response.code
                    val isOk = response.isSuccessful
                    // The server message is shown whenever there is one; e.g. 201 with no message
                    // gives the thank-you text, while 500 with no message gives the failure text
                    // with "(500)".
                    val finalMsg = when {
                        isOk && !errMsg.isNullOrBlank() -> errMsg
                        isOk && errMsg.isNullOrBlank() -> "举报已提交，感谢您的反馈"
                        !errMsg.isNullOrBlank() -> "提交失败：$errMsg"
                        else -> "举报提交失败（${status}）"
                    }
                    runOnUiThread { Toast.makeText(this@AppDetailActivity, finalMsg, Toast.LENGTH_LONG).show() }
                }
            }
        })
    }

    /**
     * 点击历史版本：弹出详细信息对话框
     * - 名称：App名称 + 版本名
     * - 版本信息：版本号(Code) + 发布日期 + 大小
     * - 版本更新日志：该版本特有的changelog
     * - 操作：「下载此版本」按钮（下载该历史版本包）
     * 发布日期：优先 created_at（上架时间），无则 updated_at
     */
    private fun handleVersionClick(version: AppVersion) {
        val sizeStr = version.fileSizeReadable ?: formatFileSize(version.packageSize ?: 0L)
        // 发布日期优先取 created_at，后备 updated_at
        val dateStr = (version.createdAt ?: version.updatedAt)?.split("T")?.getOrNull(0) ?: "未知日期"
        // With versionCode 21 this yields " (21)"; with no code the suffix is empty.
        val codeStr = if (version.versionCode != null) " (${version.versionCode})" else ""
        val appName = app?.name?.takeIf { it.isNotBlank() } ?: "历史版本"
        val verLabel = version.label?.takeIf { it.isNotBlank() } ?: "版本 "
        val verNum = version.version?.takeIf { it.isNotBlank() } ?: "未知版本"
        // e.g. app "Foo", no label, version "2.1", code 21 gives "Foo · 版本 2.1 (21)"; the default
        // label carries its own trailing space.
        val dialogTitle = "$appName · $verLabel$verNum$codeStr"

        val sb = StringBuilder()
        sb.append("发布时间：$dateStr")
        if (sizeStr != "未知大小") sb.append("\n大小：$sizeStr")
        val cl = version.changelog
        if (!cl.isNullOrBlank()) {
            sb.append("\n\n更新说明：\n${cl.trim()}")
        }
        val dialogMsg = sb.toString()

        val hasDownload = !version.packageUrl.isNullOrBlank()

        val currentAppName = app?.name ?: "历史版本"
        val currentAppId = app?.id ?: ""

        val dialog = AlertDialog.Builder(this)
            .setTitle(dialogTitle)
            .setMessage(dialogMsg)
            .setNegativeButton("关闭", null)
        if (hasDownload && currentAppId.isNotBlank()) {
            // The URL list is built when the dialog opens, not when the button is tapped, and it
            // depends on the current app id.
            val downloadUrlList = version.getEffectiveDownloadUrls(currentAppId)
            dialog.setPositiveButton("下载此版本") { _, _ ->
                startDownload(downloadUrlList, currentAppName, currentAppId)
            }
        }
        dialog.show()
    }

}
