/*
 * Shows an update prompt built from intent extras and leads the user to download and install a new
 * APK, blocking back navigation and the skip button when the update is forced. onCreate reads the
 * extras and fills the views. For forced updates it also starts a background watcher that re-runs
 * integrity checks and, if the page gets finished, reports it and may relaunch it. The update
 * button first hands the URL to DownloadActivity; only if that launch throws does startDownload
 * fetch the file itself with OkHttp, into a directory chosen by getSafeDownloadDir and
 * ensureWritableFile. A finished download goes to installApk, which may detour through the
 * unknown-sources settings screen, then tries a FileProvider intent, a public Download copy and a
 * PackageInstaller session in that order.
 */
package com.eltetor.zhshop

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.security.ForceUpdateGuard
import com.eltetor.zhshop.security.IntegrityGuard
import com.eltetor.zhshop.security.SecurityReporter
import com.eltetor.zhshop.util.DownloadStorageHelper
import com.eltetor.zhshop.widget.BackgroundStyleManager
import java.io.File
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.buffer
import okio.sink

class ForceUpdateActivity : BaseActivity() {

    // 启动参数 KEY
    companion object {
        /**
         * Keys of the launching intent; the watcher reuses them to rebuild an equivalent intent on
         * relaunch, and EXTRA_FORCE is treated as true when it is absent.
         */
        const val EXTRA_LATEST_VERSION = "EXTRA_LATEST_VERSION"
        const val EXTRA_DOWNLOAD_URL   = "EXTRA_DOWNLOAD_URL"
        const val EXTRA_CHANGELOG      = "EXTRA_CHANGELOG"
        const val EXTRA_SIZE           = "EXTRA_SIZE"
        const val EXTRA_FORCE          = "EXTRA_FORCE"
        const val EXTRA_APP_ID         = "EXTRA_APP_ID"
        const val EXTRA_APP_NAME       = "EXTRA_APP_NAME"
        const val EXTRA_ICON_URL       = "EXTRA_ICON_URL"
    }

    private lateinit var scrollView: android.widget.ScrollView
    private lateinit var titleView: TextView
    private lateinit var versionView: TextView
    private lateinit var bannerView: TextView
    private lateinit var contentView: TextView
    private lateinit var currentVersionText: TextView
    private lateinit var latestVersionText: TextView
    private lateinit var sizeView: TextView
    private lateinit var downloadProgress: ProgressBar
    private lateinit var downloadPercent: TextView
    private lateinit var btnUpdate: Button
    private lateinit var btnRetry: Button
    private lateinit var btnSkip: Button

    /**
     * Empty, not null, when the extra is missing, so the views show "v-" and the skip button saves
     * nothing.
     */
    private var latestVersion: String = ""
    private var downloadUrl: String? = null
    private var changelog: String? = null
    private var sizeDesc: String? = null
    /**
     * Defaults to true to match the getBooleanExtra default in onCreate, so an intent without
     * EXTRA_FORCE is handled as a forced update.
     */
    private var isForce: Boolean = true

    private var appId: String? = null
    private var appName: String? = null
    private var iconUrl: String? = null

    /**
     * Atomic because onDestroy sets it on the main thread while the OkHttp callback reads it on a
     * worker thread.
     */
    private val cancelled = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Kept so onDestroy can cancel an in-flight fallback download.
     */
    private var call: Call? = null
    /**
     * Written on the callback thread from contentLength and read by updateProgress on the UI
     * thread; OkHttp reports -1 when the length is unknown.
     */
    private var totalBytes: Long = 0L
    /**
     * Set on the worker thread before onDownloadComplete is posted, so the UI thread always sees
     * the finished file.
     */
    private var downloadedFile: File? = null

    // 本实例是否由本进程内首次正常启动；仅此时才允许在被绕过后重启本页
    @Volatile
    private var selfOwnedLaunch = false

    // 待安装的文件（在未授权“安装未知来源”时暂存）
    private var pendingInstallFile: File? = null

    /**
     * The activity result code is ignored; install permission is re-checked directly, and
     * pendingInstallFile is cleared first so a later return from settings cannot start a second
     * install.
     */
    private val unknownSourcesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        val pending = pendingInstallFile
        pendingInstallFile = null
        if (pending != null && canRequestPackageInstallsCompat()) {
            doStartInstallIntent(pending)
        } else if (pending != null) {
            Toast.makeText(this, "未授权安装，请手动开启权限后重试", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 同一进程内只允许启动一次（旋转等配置变更重建的不算新启动）
        if (savedInstanceState == null && ForceUpdateGuard.wasActivityLaunchedThisProcess()) {
            android.util.Log.w("ForceUpdateActivity", "duplicate onCreate blocked by process-level launch flag")
            // Returning before setContentView leaves every lateinit view uninitialised, so nothing
            // below may run for a blocked duplicate.
            finish()
            return
        }
        ForceUpdateGuard.markActivityLaunched()
        // Set only after passing the one-launch check; the watcher captures this value to decide
        // whether it may relaunch the page.
        selfOwnedLaunch = true

        setContentView(R.layout.activity_force_update)

        // Extras are read again on every onCreate, including recreations and relaunches, so a
        // relaunched instance gets them from the relaunch intent.
        latestVersion = intent.getStringExtra(ForceUpdateActivity.EXTRA_LATEST_VERSION).orEmpty()
        downloadUrl   = intent.getStringExtra(ForceUpdateActivity.EXTRA_DOWNLOAD_URL)
        changelog     = intent.getStringExtra(ForceUpdateActivity.EXTRA_CHANGELOG)
        sizeDesc      = intent.getStringExtra(ForceUpdateActivity.EXTRA_SIZE)
        isForce       = intent.getBooleanExtra(ForceUpdateActivity.EXTRA_FORCE, true)

        appId   = intent.getStringExtra(ForceUpdateActivity.EXTRA_APP_ID)
        appName = intent.getStringExtra(ForceUpdateActivity.EXTRA_APP_NAME)
        iconUrl = intent.getStringExtra(ForceUpdateActivity.EXTRA_ICON_URL)

        // 强制更新用错误模式背景，否则用默认背景
        val updateBgMode = if (isForce) BackgroundStyleManager.BgMode.ERROR else BackgroundStyleManager.BgMode.DEFAULT
        BackgroundStyleManager.apply(this, updateBgMode)

        bindViews()
        fillData()
        bindActions()

        // 强制更新时启动绕过防护
        if (isForce) {
            // Each onCreate of a forced page, recreations included, starts its own watcher thread.
            verifyStillNeedUpdate()
        }
    }

    override fun onResume() {
        super.onResume()
        // 每次 resume 都重新应用页面语义化背景（基于 intent 中的 isForce 决策）
        val bg = if (isForce) {
            BackgroundStyleManager.BgMode.ERROR
        } else {
            BackgroundStyleManager.BgMode.DEFAULT
        }
        BackgroundStyleManager.apply(this, bg)
    }

    /**
     * 强制更新绕过防护。
     *
     * 每 3 秒复查一次，共 5 轮：页面仍在时重新执行安全检查，发现严重风险则上报并结束进程；
     * 页面已被结束则上报绕过，并且仅在本页自身启动且许可未被消耗时重启本页一次。
     */
    private fun verifyStillNeedUpdate() {
        // The thread holds this exact instance and the ownership flag as they were at start, so a
        // later instance never changes what this thread checks.
        val activityRef = this
        val wasSelfLaunched = selfOwnedLaunch

        Thread {
            // Checks happen about 3, 6, 9, 12 and 15 seconds after start. The loop only advances
            // through continue while the page is alive and no critical risk is found; every other
            // path reaches the break below.
            for (round in 0 until 5) {
                try {
                    Thread.sleep(3000)
                    if (!activityRef.isFinishing && !activityRef.isDestroyed) {
                        // 重新执行安全检查
                        val intCheck = IntegrityGuard.runFullCheck(activityRef)
                        if (intCheck.hasCriticalRisk) {
                            SecurityReporter.reportSecurityCheck(activityRef, intCheck)
                            Thread.sleep(300)
                            // The 300 ms pause runs between reporting and killing the process,
                            // giving the report call that much time.
                            android.os.Process.killProcess(android.os.Process.myPid())
                        }
                        continue
                    }
                    // 配置变更重建：新实例有自己的复查线程，不算绕过
                    if (activityRef.isChangingConfigurations) break
                    SecurityReporter.reportForceUpdateBypass(
                        activityRef,
                        "ForceUpdateActivity finished (round=$round, owner=$wasSelfLaunched) but force update still needed"
                    )
                    // Relaunch needs two conditions: this instance passed the launch guard itself,
                    // and the guard grants its single permit. Clearing the launched flag next lets
                    // the new instance's onCreate pass the duplicate check.
                    if (wasSelfLaunched && ForceUpdateGuard.tryAcquireBypassRelaunchPermit()) {
                        android.util.Log.w("ForceUpdateActivity", "bypass detected, relaunch ONCE (round=$round)")
                        ForceUpdateGuard.clearActivityLaunchedForBypassRelaunch()
                        val relaunchIntent = Intent(activityRef, ForceUpdateActivity::class.java).apply {
                            // NEW_TASK is required because the start may come from a finished
                            // activity on a background thread; CLEAR_TASK drops whatever task
                            // remains.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            // Extras come from this instance's fields, EXTRA_FORCE is fixed to
                            // true, and null app fields are left out.
                            putExtra(ForceUpdateActivity.EXTRA_LATEST_VERSION, latestVersion)
                            putExtra(ForceUpdateActivity.EXTRA_DOWNLOAD_URL, downloadUrl)
                            putExtra(ForceUpdateActivity.EXTRA_CHANGELOG, changelog)
                            putExtra(ForceUpdateActivity.EXTRA_SIZE, sizeDesc)
                            putExtra(ForceUpdateActivity.EXTRA_FORCE, true)
                            appId?.let { putExtra(ForceUpdateActivity.EXTRA_APP_ID, it) }
                            appName?.let { putExtra(ForceUpdateActivity.EXTRA_APP_NAME, it) }
                            iconUrl?.let { putExtra(ForceUpdateActivity.EXTRA_ICON_URL, it) }
                        }
                        activityRef.startActivity(relaunchIntent)
                    } else {
                        android.util.Log.i("ForceUpdateActivity", "finish detected but relaunch blocked (owner=$wasSelfLaunched permit=!consumed, round=$round)")
                    }
                } catch (_: Exception) {
                }
                // Reached after a report, after a config-change exit or after any swallowed
                // exception, so each watcher handles at most one finished-page event.
                break
            }
        }.start()
    }

    // ================= 视图 ==================

    private fun bindViews() {
        scrollView = findViewById(R.id.forceUpdateScroll)
        titleView = findViewById(R.id.updateTitle)
        versionView = findViewById(R.id.updateVersion)
        bannerView = findViewById(R.id.updateBanner)
        contentView = findViewById(R.id.updateContent)
        currentVersionText = findViewById(R.id.currentVersionText)
        latestVersionText = findViewById(R.id.latestVersionText)
        sizeView = findViewById(R.id.updateSize)
        downloadProgress = findViewById(R.id.downloadProgress)
        downloadPercent = findViewById(R.id.downloadPercent)
        btnUpdate = findViewById(R.id.btnUpdate)
        btnRetry = findViewById(R.id.btnRetry)
        btnSkip = findViewById(R.id.btnSkip)
    }

    private fun fillData() {
        val current = getAppVersionName()
        // An empty version name means the package lookup failed in getAppVersionName.
        currentVersionText.text = if (current.isNotEmpty()) "v$current" else "v未知"
        latestVersionText.text = if (latestVersion.isNotEmpty()) "v$latestVersion" else "v-"

        versionView.text = if (latestVersion.isNotEmpty()) "v$latestVersion" else "v-"

        // In forced mode the skip button is hidden and the warning banner is shown; otherwise the
        // reverse.
        if (isForce) {
            bannerView.visibility = View.VISIBLE
            titleView.text = "必须更新"
            btnSkip.visibility = View.GONE
        } else {
            bannerView.visibility = View.GONE
            titleView.text = "发现新版本"
            btnSkip.visibility = View.VISIBLE
        }

        // A null or blank changelog falls back to the default text.
        contentView.text = changelog?.takeIf { it.isNotBlank() } ?: "修复已知问题，优化体验。"

        // The size line appears only for a non-blank size, prefixed with its label.
        if (!sizeDesc.isNullOrBlank()) {
            sizeView.text = "大小：$sizeDesc"
            sizeView.visibility = View.VISIBLE
        } else {
            sizeView.visibility = View.GONE
        }
    }

    private fun bindActions() {
        // Both buttons go through openInAppDownloader. Update shows a toast when the URL is
        // missing or blank; retry silently does nothing.
        btnUpdate.setOnClickListener {
            val url = downloadUrl
            if (!url.isNullOrBlank()) {
                openInAppDownloader(url)
            } else {
                Toast.makeText(this, "下载地址无效", Toast.LENGTH_SHORT).show()
            }
        }
        btnRetry.setOnClickListener {
            val url = downloadUrl
            if (!url.isNullOrBlank()) openInAppDownloader(url)
        }
        btnSkip.setOnClickListener {
            // Checked again here even though the button is hidden in forced mode. A blank version
            // is not saved, but the page still closes.
            if (!isForce) {
                if (latestVersion.isNotBlank()) {
                    ForceUpdateGuard.saveSkippedVersion(this, latestVersion)
                }
                finish()
            }
        }
    }

    // ================= 下载流程（复用 DownloadActivity） ==================

    private fun openInAppDownloader(url: String) {
        try {
            // The app name defaults to "zhshop" when blank; the id and icon are added only when
            // non-blank.
            val intent = Intent(this, DownloadActivity::class.java).apply {
                putExtra("EXTRA_URL", url)
                putExtra("EXTRA_APP_NAME", appName?.takeIf { it.isNotBlank() } ?: "zhshop")
                if (!appId.isNullOrBlank()) putExtra("EXTRA_APP_ID", appId)
                if (!iconUrl.isNullOrBlank()) putExtra("EXTRA_ICON_URL", iconUrl)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            // 不 finish：保留强更页
        } catch (t: Exception) {
            android.util.Log.w("ForceUpdate", "无法调起内置 DownloadActivity，回退到内部下载", t)
            Toast.makeText(this, "内置下载器不可用，尝试内部下载…", Toast.LENGTH_SHORT).show()
            // Only an exception from starting DownloadActivity, such as a missing activity,
            // switches to the in-page OkHttp download.
            startDownload(url)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The toast replaces the default back handling, so a forced page cannot be left with the
        // back key.
        if (isForce) {
            Toast.makeText(this, "请先完成更新", Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }

    /** 清理文件名，避免 "/" 等非法字符导致 FileNotFound */
    private fun sanitizeFileName(raw: String): String {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", e.g.
        // "zhshop_2.0 rc/1_42.apk" becomes "zhshop_2.0_rc_1_42.apk"; the result is then cut to 120
        // characters.
        var s = raw.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        // A non-empty input never becomes blank after replacement, so this default applies only to
        // an empty name.
        if (s.isBlank()) s = "zhshop_update.apk"
        return s.take(120)
    }

    /**
     * 兜底下载：当 DownloadActivity 无法使用时，直接用 OkHttp 拉取到安全目录。
     */
    private fun startDownload(url: String) {
        btnUpdate.isEnabled = false
        btnUpdate.text = "下载中…"
        btnRetry.visibility = View.GONE
        downloadProgress.visibility = View.VISIBLE
        downloadPercent.visibility = View.VISIBLE
        downloadProgress.progress = 0
        downloadPercent.text = "0%"
        // Reset before each attempt so a retry after an earlier cancel reports its results again.
        cancelled.set(false)

        val req = Request.Builder().url(url).build()
        call = NetworkClient.getClient(this).newCall(req)

        call?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: java.io.IOException) {
                runOnUiThread {
                    // Cancelling from onDestroy surfaces here as an IOException; the flag keeps a
                    // destroyed page from showing a failure toast.
                    if (!cancelled.get()) onDownloadFailed("下载失败：${e.message}")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every return path, including the early failures
                // below.
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        runOnUiThread { onDownloadFailed("服务器错误：${resp.code}") }
                        return
                    }
                    val body: ResponseBody = resp.body ?: run {
                        runOnUiThread { onDownloadFailed("下载内容为空") }
                        return
                    }

                    // -1 when unknown; percentages then stay at 0 and the length comparison below
                    // is skipped.
                    totalBytes = body.contentLength()

                    // The version comes from an extra and a timestamp is appended, so the name is
                    // sanitized and differs for each attempt.
                    val cleanName = sanitizeFileName("zhshop_${latestVersion}_${System.currentTimeMillis()}.apk")
                    val saveDir = getSafeDownloadDir()
                    android.util.Log.d("ForceUpdateDL", "save dir=${saveDir.absolutePath}, writable=${saveDir.canWrite()}, exists=${saveDir.exists()}")
                    // 逐一候选目录兜底，避免单点故障导致写入失败
                    val file = ensureWritableFile(saveDir, cleanName)
                            ?: run {
                                runOnUiThread { onDownloadFailed("无法创建下载文件，请检查存储") }
                                return
                            }

                    try {
                        // The callback receives the cumulative byte count after each read, and
                        // every call posts one UI update.
                        val progressSource = ProgressSource(body.source(), totalBytes) { bytesRead ->
                            updateProgress(bytesRead)
                        }
                        // Counted separately from ProgressSource so the written total can be
                        // compared with the announced length.
                        var totalRead = 0L
                        progressSource.buffer().use { buffer ->
                            file.sink().buffer().use { out ->
                                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    val read = buffer.read(buf)
                                    if (read == -1) break
                                    out.write(buf, 0, read)
                                    totalRead += read
                                }
                                out.flush()
                            }
                        }

                        // A page destroyed during the copy gets its file deleted and no UI update.
                        if (cancelled.get()) {
                            file.delete()
                            return
                        }
                        // A length mismatch is only logged; the file is still accepted if it is
                        // non-empty.
                        if (totalBytes > 0 && totalRead != totalBytes) {
                            android.util.Log.w("ForceUpdateDL", "truncated? written=$totalRead expected=$totalBytes")
                        }

                        if (file.exists() && file.length() > 0L) {
                            android.util.Log.d("ForceUpdateDL", "saved: ${file.absolutePath}, size=${file.length()}")
                            downloadedFile = file
                            runOnUiThread { onDownloadComplete() }
                        } else {
                            file.delete()
                            runOnUiThread { onDownloadFailed("文件保存为空（存储不可用）") }
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("ForceUpdateDL", "save error", e)
                        // runCatching keeps a failing delete from hiding the original save error.
                        runCatching { file.delete() }
                        runOnUiThread { if (!cancelled.get()) onDownloadFailed("保存失败：${e.message}") }
                    }
                }
            }
        })
    }

    /**
     * 逐一候选目录兜底，避免单点故障导致写入失败
     * 单个目录出错只跳过该目录
     */
    private fun ensureWritableFile(candidateDir: File, fileName: String): File? {
        // Tried in order: the preferred directory, cache/downloads, cache, external Downloads,
        // external root, internal files. The preferred directory can repeat a later entry, which
        // only means trying it twice.
        val candidates = mutableListOf<File>()
        candidates.add(candidateDir)
        candidates.add(File(cacheDir, "downloads"))
        candidates.add(cacheDir)
        runCatching { getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) }
            .onSuccess { dir -> if (dir != null) candidates.add(dir) }
        runCatching { getExternalFilesDir(null) }
            .onSuccess { dir -> if (dir != null) candidates.add(dir) }
        candidates.add(filesDir)

        for (dir in candidates) {
            runCatching {
                // Unusable directories are skipped silently; only thrown exceptions are logged by
                // onFailure.
                if ((!dir.exists() && !dir.mkdirs()) || !dir.canWrite()) return@runCatching
                val f = File(dir, fileName)
                // createNewFile returns false for an existing file, which is still accepted if
                // writable, and the sink then overwrites it.
                if (f.createNewFile() || (f.exists() && f.canWrite())) {
                    if (f != File(candidateDir, fileName)) {
                        android.util.Log.w("ForceUpdateDL", "fallback dir: ${f.parentFile?.absolutePath}")
                    }
                    // runCatching is inline, so this returns from ensureWritableFile itself, not
                    // just from the lambda.
                    return f
                }
            }.onFailure { e ->
                android.util.Log.w("ForceUpdateDL", "skip dir ${dir.absolutePath}: ${e.message}")
            }
        }
        return null
    }

    private fun updateProgress(bytesRead: Long) {
        runOnUiThread {
            // E.g. 500,000 of 2,000,000 bytes gives 25%; with totalBytes of -1 the result is 0.
            val percent = if (totalBytes > 0) (bytesRead * 100f / totalBytes) else 0f
            // Clamping covers a wrong content length, e.g. 2,100,000 read of 2,000,000 gives 105,
            // shown as 100.
            val percentClamped = percent.coerceIn(0f, 100f).toInt()
            downloadProgress.progress = percentClamped
            downloadPercent.text = String.format(Locale.getDefault(), "%d%%", percentClamped)
        }
    }

    private fun onDownloadComplete() {
        downloadProgress.progress = 100
        downloadPercent.text = "100%"
        btnUpdate.text = "立即安装"
        btnUpdate.isEnabled = true
        // Reached only from the fallback download; installation begins straight away.
        downloadedFile?.let { installApk(it) }
    }

    private fun onDownloadFailed(msg: String) {
        downloadProgress.visibility = View.GONE
        downloadPercent.visibility = View.GONE
        btnUpdate.text = "立即更新"
        btnUpdate.isEnabled = true
        // Retry appears only after a failure, and the update button is re-enabled too, so either
        // can start a new attempt.
        btnRetry.visibility = View.VISIBLE
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    // ================= 安装 ==================

    /**
     * 逐一兜底，忽略异常，保证一定能返回目录
     */
    private fun getSafeDownloadDir(): File {
        // Each attempt is wrapped so an exception just moves to the next choice. The first
        // directory that exists or can be created wins, and cacheDir is returned at the end even
        // if it could not be created.
        runCatching {
            val cacheDownloads = File(cacheDir, "downloads")
            if (cacheDownloads.exists() || cacheDownloads.mkdirs()) return cacheDownloads
        }
        runCatching {
            if (cacheDir.exists() || cacheDir.mkdirs()) return cacheDir
        }
        runCatching {
            val external = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (external != null && (external.exists() || external.mkdirs())) return external
        }
        runCatching {
            val external = getExternalFilesDir(null)
            if (external != null) {
                val downloadSub = File(external, "Download")
                if (downloadSub.exists() || downloadSub.mkdirs()) return downloadSub
                if (external.exists() || external.mkdirs()) return external
            }
        }
        runCatching {
            if (filesDir.exists() || filesDir.mkdirs()) return filesDir
        }
        return cacheDir
    }

    private fun installApk(file: File) {
        // Catches a file removed or emptied since the download, e.g. by a cache clear.
        if (!file.exists() || file.length() == 0L) {
            Toast.makeText(this, "文件已失效，请重新下载", Toast.LENGTH_LONG).show()
            return
        }

        // Android 8+ 检查安装权限
        if (!canRequestPackageInstallsCompat()) {
            // Stored so the launcher callback can resume this install once the user returns from
            // settings.
            pendingInstallFile = file
            // 跳转系统设置授权安装未知来源，返回后继续安装
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            Toast.makeText(this, "请开启 zhshop 的安装权限，然后返回重试", Toast.LENGTH_LONG).show()
            try {
                // The package-specific settings screen is tried first; if that launch throws, the
                // generic unknown-sources screen is tried.
                unknownSourcesLauncher.launch(intent)
            } catch (_: Throwable) {
                try {
                    unknownSourcesLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
                } catch (_: Throwable) {
                    Toast.makeText(this, "无法打开安装权限设置页，请手动在系统设置中开启", Toast.LENGTH_LONG).show()
                }
            }
            return
        }

        Toast.makeText(this, "正在启动安装程序...", Toast.LENGTH_SHORT).show()
        doStartInstallIntent(file)
    }

    /** Android 8 以下无需运行时授权安装未知来源 */
    private fun canRequestPackageInstallsCompat(): Boolean {
        // Before API 26 installing from unknown sources has no per-app runtime grant, so it is
        // treated as allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /** 依次尝试多种安装方式，全部失败时提示手动安装 */
    private fun doStartInstallIntent(file: File) {
        // Checked again because the launcher callback can call this directly, after an arbitrary
        // delay.
        if (!file.exists() || file.length() == 0L) {
            Toast.makeText(this, "文件丢失或为空", Toast.LENGTH_LONG).show()
            return
        }

        val errors = mutableListOf<String>()

        // ========== 策略1：FileProvider Content URI ==========
        try {
            val authority = "${packageName}.fileprovider"
            // getUriForFile throws when no provider with this authority covers the file's
            // directory; the catch then moves on to strategy 2.
            val contentUri = FileProvider.getUriForFile(this, authority, file)

            // 撤销该 Uri 上已有的读取授权，失败忽略
            try {
                revokeUriPermission(null, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Throwable) {}

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // true means an installer screen was started, not that installation succeeded.
            if (launchInstallSimple(intent, "策略1")) return  // 成功调起安装界面，直接返回
            errors.add("策略1(FileProvider): 失败")
        } catch (e: Throwable) {
            errors.add("策略1异常: ${e.message}")
        }

        // ========== 策略2：复制到系统 Download 公共目录，再用 file:// Uri 安装 ==========
        try {
            // Only a Success outcome yields a file; any other outcome counts as a strategy 2
            // failure.
            val targetFile = DownloadStorageHelper.saveToSystemDownload(
                this, file, file.name
            ).let { outcome ->
                if (outcome is DownloadStorageHelper.SaveOutcome.Success) outcome.targetFile else null
            }
            if (targetFile != null) {
                val pubUri = Uri.fromFile(targetFile)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(pubUri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (launchInstallSimple(intent, "策略2")) return
            }
            errors.add("策略2(file://公共目录): 失败")
        } catch (e: Throwable) {
            errors.add("策略2异常: ${e.message}")
        }

        // ========== 策略3：PackageInstaller 会话安装作为兜底 ==========
        try {
            // true once the session is committed; the outcome arrives later through the
            // PendingIntent handled in onNewIntent.
            if (installViaPackageInstaller(file)) {
                return
            }
            errors.add("策略3(PackageInstaller): 未启动")
        } catch (e: Throwable) {
            errors.add("策略3异常: ${e.message}")
        }

        // One line per failed strategy, shown together with the manual-install hint.
        val detail = errors.joinToString(separator = "\n")
        Toast.makeText(
            this,
            "安装失败：\n$detail\n\n请进入 Download/zhshop 目录手动安装",
            Toast.LENGTH_LONG
        ).show()
    }

    /** 调起安装 Intent，不抛出异常 */
    @android.annotation.SuppressLint("QueryPermissionsNeeded")
    private fun launchInstallSimple(intent: Intent, tag: String): Boolean {
        return runCatching {
            // Without a resolving activity the intent is not started, and any exception from
            // resolving or starting also gives false.
            val resolved = packageManager.resolveActivity(intent, 0)
            if (resolved != null) {
                startActivity(intent)
                true
            } else {
                false
            }
        }.getOrDefault(false)
    }

    private fun installViaPackageInstaller(file: File): Boolean {
        val pm = packageManager
        val installer = pm.packageInstaller
        // A full-install session sized to the file. Exceptions while creating or writing propagate
        // to strategy 3's catch in doStartInstallIntent.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER)
        }
        params.setSize(file.length())
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            java.io.FileInputStream(file).use { input ->
                session.openWrite(packageName, 0, file.length()).use { output ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val r = input.read(buf)
                        if (r == -1) break
                        output.write(buf, 0, r)
                    }
                    // fsync makes the written bytes durable before commit.
                    session.fsync(output)
                }
            }
            // 状态回到当前页（onNewIntent），不新开一个会被“只允许启动一次”挡下的实例
            val intent = Intent(this, ForceUpdateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pending = PendingIntent.getActivity(
                this,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            )
            session.commit(pending.intentSender)
            return true
        }
    }

    /** PackageInstaller 会话需要用户确认时，调起系统给出的确认界面 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing status defaults to SUCCESS, so ordinary intents are ignored; only pending user
        // action starts the confirmation intent, and other statuses show nothing.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
        }
    }

    private fun getAppVersionName(): String {
        // Any lookup failure or a null versionName gives "", which fillData shows as unknown.
        return runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        }.getOrDefault("")
    }

    @Suppress("DEPRECATION")
    private fun getAppVersionCode(): Long {
        return runCatching {
            val info = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from API 28; older versions use the deprecated int field. Any
            // failure gives 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        }.getOrDefault(0L)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is set before cancelling, so the onFailure caused by cancel() sees it and stays
        // silent.
        cancelled.set(true)
        runCatching { call?.cancel() }
    }

    /**
     * Returning false turns off BaseActivity's swipe-back for this page.
     */
    override fun isSwipeBackEnabled(): Boolean = false

    /** 简单的进度源包装（只读消费） */
    private class ProgressSource(
        delegate: okio.Source,
        private val total: Long,
        private val onProgress: (Long) -> Unit
    ) : okio.ForwardingSource(delegate) {
        /**
         * Cumulative for this source. End of stream (-1) is neither added nor reported.
         */
        private var totalRead = 0L

        override fun read(sink: okio.Buffer, byteCount: Long): Long {
            val bytesRead = super.read(sink, byteCount)
            if (bytesRead != -1L) {
                totalRead += bytesRead
                onProgress(totalRead)
            }
            return bytesRead
        }
    }

}
