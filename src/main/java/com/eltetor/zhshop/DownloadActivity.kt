package com.eltetor.zhshop

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.util.DownloadPathHelper
import com.eltetor.zhshop.util.DownloadSpeedFormatter
import com.eltetor.zhshop.util.DownloadStorageHelper
import com.eltetor.zhshop.util.InstallHelper
import com.eltetor.zhshop.util.ZHSettings
import com.eltetor.zhshop.util.adb.AdbConnectionManager
import com.eltetor.zhshop.util.download.ApksInstallResultReceiver
import com.eltetor.zhshop.util.download.MultiThreadDownloader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 下载安装页：按顺序尝试各下载地址，显示进度与速度，保存后按用户选择的方式安装。
 * 由 AppDetailActivity（安装按钮、「下载此版本」）与 ForceUpdateActivity（openInAppDownloader）启动。
 */
class DownloadActivity : BaseActivity() {

    companion object {
        const val EXTRA_URL_LIST = "EXTRA_URL_LIST"
        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_FALLBACK_URL = "EXTRA_FALLBACK_URL"
        const val EXTRA_APP_NAME = "EXTRA_APP_NAME"
        const val EXTRA_APP_ID = "EXTRA_APP_ID"
        const val EXTRA_ICON_URL = "EXTRA_ICON_URL"
    }

    private lateinit var percentText: TextView
    private lateinit var speedText: TextView
    private lateinit var statusText: TextView
    private lateinit var waterView: View
    private lateinit var btnInstall: Button
    private lateinit var btnInstallCancel: Button
    private lateinit var btnAutoInstall: Button
    private lateinit var btnCopyPath: Button
    private lateinit var btnShareFile: Button
    private lateinit var btnEnterApp: Button
    private lateinit var savedInfoCard: View
    private lateinit var tvSavedPath: TextView
    private lateinit var tvSavedTitle: TextView
    private lateinit var adbStatusScroll: ScrollView
    private lateinit var tvAdbStatus: TextView

    /** 候选下载地址（按顺序尝试）；列表为空时用单地址与备用地址 */
    private var urls: List<String> = emptyList()
    private var appName: String = ""
    private var appId: String? = null
    private var iconUrl: String? = null

    /** 下载完成的安装包；完成前为 null */
    private var apkFile: File? = null

    /** 速度统计：上次刷新界面的时刻与当时的字节数 */
    private var lastUiAt = 0L
    private var lastUiBytes = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)

        percentText = findViewById(R.id.percentText)
        speedText = findViewById(R.id.speedText)
        statusText = findViewById(R.id.statusText)
        waterView = findViewById(R.id.waterView)
        btnInstall = findViewById(R.id.btnInstall)
        btnInstallCancel = findViewById(R.id.btnInstallCancel)
        btnAutoInstall = findViewById(R.id.btnAutoInstall)
        btnCopyPath = findViewById(R.id.btnCopyPath)
        btnShareFile = findViewById(R.id.btnShareFile)
        btnEnterApp = findViewById(R.id.btnEnterApp)
        savedInfoCard = findViewById(R.id.savedInfoCard)
        tvSavedPath = findViewById(R.id.tvSavedPath)
        tvSavedTitle = findViewById(R.id.tvSavedTitle)
        adbStatusScroll = findViewById(R.id.adbStatusScroll)
        tvAdbStatus = findViewById(R.id.tvAdbStatus)

        val list = intent.getStringArrayListExtra(EXTRA_URL_LIST).orEmpty()
        urls = list.ifEmpty {
            listOfNotNull(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_FALLBACK_URL))
        }.filter { it.isNotBlank() }.distinct()
        appName = intent.getStringExtra(EXTRA_APP_NAME) ?: "应用"
        appId = intent.getStringExtra(EXTRA_APP_ID)
        iconUrl = intent.getStringExtra(EXTRA_ICON_URL)

        statusText.text = "准备下载 $appName"

        btnInstallCancel.setOnClickListener { finish() }
        btnInstall.setOnClickListener { apkFile?.let { showInstallDialog(it) } }
        // 自动安装：Shizuku 静默安装，无需确认
        btnAutoInstall.setOnClickListener { apkFile?.let { InstallHelper.install(this, it, InstallHelper.InstallMode.SHIZUKU) } }
        btnCopyPath.setOnClickListener {
            DownloadStorageHelper.copyToClipboard(this, tvSavedPath.text.toString())
            Toast.makeText(this, "路径已复制", Toast.LENGTH_SHORT).show()
        }
        btnShareFile.setOnClickListener { apkFile?.let { DownloadStorageHelper.shareFile(this, it) } }
        btnEnterApp.setOnClickListener { openInstalledApp() }
        lifecycleScope.launch { InstallHelper.installEvents.collect { onInstallEvent(it) } }

        startDownload()
    }

    /** 依次尝试各地址，一个成功即停止；全部失败时显示最后的错误 */
    private fun startDownload() {
        if (urls.isEmpty()) {
            statusText.text = "没有可用的下载地址"
            return
        }
        val dir = File(DownloadPathHelper.getDisplayName(this)).apply { mkdirs() }
        val file = File(dir, DownloadStorageHelper.sanitizeFileName(appName))
        val threads = if (ZHSettings.multiThreadDownload) ZHSettings.threadCount else 1
        val downloader = MultiThreadDownloader(threads, NetworkClient.getClient(this))
        lifecycleScope.launch {
            var error = ""
            for ((i, url) in urls.withIndex()) {
                statusText.text = if (urls.size > 1) "正在下载 $appName（线路 ${i + 1}/${urls.size}）" else "正在下载 $appName"
                // 上一地址失败留下的残片不能续传到另一地址
                file.delete()
                lastUiAt = SystemClock.elapsedRealtime()
                lastUiBytes = 0L
                when (val result = downloader.download(url, file, resumeFromExisting = false, onProgress = ::onProgress)) {
                    MultiThreadDownloader.Result.Success -> return@launch onDownloaded(file)
                    MultiThreadDownloader.Result.Canceled -> return@launch
                    is MultiThreadDownloader.Result.Failed -> error = result.message
                }
            }
            statusText.text = "下载失败：$error"
        }
    }

    /** 进度回调来自多个 IO 线程：最多每 300 ms 刷新一次界面 */
    private fun onProgress(done: Long, total: Long) {
        val speed: Long
        synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastUiAt < 300 && done < total) return
            speed = ((done - lastUiBytes) * 1000 / (now - lastUiAt).coerceAtLeast(1)).coerceAtLeast(0)
            lastUiAt = now
            lastUiBytes = done
        }
        runOnUiThread {
            percentText.text = "${DownloadSpeedFormatter.calculateProgress(done, total)}%"
            val size = if (total > 0) DownloadSpeedFormatter.formatProgress(done, total) else DownloadSpeedFormatter.formatSize(done)
            speedText.text = "${DownloadSpeedFormatter.formatSpeed(speed)} · $size"
        }
    }

    private fun onDownloaded(file: File) {
        apkFile = file
        percentText.text = "100%"
        statusText.text = "下载完成，请选择安装方式"
        tvSavedTitle.text = "安装包已保存"
        tvSavedPath.text = file.absolutePath
        savedInfoCard.visibility = View.VISIBLE
        listOf(btnInstall, btnAutoInstall, btnCopyPath, btnShareFile).forEach { it.visibility = View.VISIBLE }
        btnInstallCancel.text = "关闭"
    }

    /** 安装方式：系统安装器、PackageInstaller 会话、保存到下载目录、无线 ADB */
    private fun showInstallDialog(file: File) {
        val view = layoutInflater.inflate(R.layout.dialog_install_method, null)
        view.findViewById<TextView>(R.id.installDialogAppName).text = appName
        view.findViewById<TextView>(R.id.installDialogFileSize).text = DownloadSpeedFormatter.formatSize(file.length())
        iconUrl?.let { Glide.with(this).load(it).into(view.findViewById<ImageView>(R.id.installDialogIcon)) }
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.installMethodSystem).setOnClickListener {
            dialog.dismiss()
            InstallHelper.install(this, file, InstallHelper.InstallMode.STANDARD)
        }
        view.findViewById<View>(R.id.installMethodPackageInstaller).setOnClickListener {
            dialog.dismiss()
            installBySession(file)
        }
        view.findViewById<View>(R.id.installMethodSave).setOnClickListener {
            dialog.dismiss()
            saveToDownloads(file)
        }
        view.findViewById<View>(R.id.installMethodNetwork).setOnClickListener {
            showNetworkPanel(view.findViewById(R.id.networkInstallPanel), dialog, file)
        }
        dialog.show()
    }

    /** 无线 ADB 面板：设备地址与端口（记在设置里），连接后安装 */
    private fun showNetworkPanel(panel: LinearLayout, dialog: AlertDialog, file: File) {
        panel.visibility = View.VISIBLE
        if (panel.childCount > 0) return
        val hostInput = EditText(this).apply {
            hint = "设备 IP"
            setText(ZHSettings.adbHost)
        }
        val portInput = EditText(this).apply {
            hint = "端口"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(ZHSettings.adbPort.toString())
        }
        val connect = Button(this).apply { text = "连接并安装" }
        connect.setOnClickListener {
            val host = hostInput.text.toString().trim()
            val port = portInput.text.toString().trim().toIntOrNull()
            if (host.isEmpty() || port == null) {
                Toast.makeText(this, "请填写设备 IP 与端口", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            dialog.dismiss()
            installOverAdb(file, host, port)
        }
        panel.addView(hostInput)
        panel.addView(portInput)
        panel.addView(connect)
    }

    private fun installOverAdb(file: File, host: String, port: Int) {
        ZHSettings.adbHost = host
        ZHSettings.adbPort = port
        val current = AdbConnectionManager.state.value
        if (current.isConnected && (current.host != host || current.port != port)) AdbConnectionManager.disconnect()
        if (!AdbConnectionManager.state.value.isConnected) {
            adbLog("正在连接 $host:$port…（请在设备上允许调试）")
            AdbConnectionManager.connectAsync(applicationContext, host, port)
        }
        lifecycleScope.launch {
            val state = AdbConnectionManager.state.first {
                it.state == AdbConnectionManager.State.CONNECTED || it.state == AdbConnectionManager.State.ERROR
            }
            if (state.isConnected) {
                adbLog("已连接 ${state.host}:${state.port}，正在推送并安装…")
                InstallHelper.install(this@DownloadActivity, file, InstallHelper.InstallMode.ADB)
            } else {
                adbLog("连接失败：${state.errorMessage}")
            }
        }
    }

    private fun adbLog(line: String) {
        adbStatusScroll.visibility = View.VISIBLE
        tvAdbStatus.append(if (tvAdbStatus.text.isEmpty()) line else "\n$line")
        adbStatusScroll.post { adbStatusScroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun onInstallEvent(event: InstallHelper.InstallEvent) {
        if (event.file != apkFile) return
        val text = when (event.status) {
            InstallHelper.InstallStatus.INSTALLING -> "正在安装…"
            InstallHelper.InstallStatus.SUCCESS ->
                if (event.mode == InstallHelper.InstallMode.STANDARD) "已打开系统安装器" else "安装成功"
            InstallHelper.InstallStatus.FAILED -> "安装失败：${event.message ?: "未知原因"}"
            InstallHelper.InstallStatus.IDLE -> return
        }
        statusText.text = text
        if (event.mode == InstallHelper.InstallMode.ADB) adbLog(text)
        if (event.status == InstallHelper.InstallStatus.SUCCESS) btnEnterApp.visibility = View.VISIBLE
    }

    /** PackageInstaller 会话安装单个 APK；结果由 ApksInstallResultReceiver 提示 */
    private fun installBySession(file: File) {
        statusText.text = "正在提交安装会话…"
        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                runCatching {
                    val installer = packageManager.packageInstaller
                    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    val sessionId = installer.createSession(params)
                    installer.openSession(sessionId).use { session ->
                        file.inputStream().use { input ->
                            session.openWrite("base.apk", 0, file.length()).use { output ->
                                input.copyTo(output)
                                session.fsync(output)
                            }
                        }
                        val callback = PendingIntent.getBroadcast(
                            this@DownloadActivity, sessionId,
                            Intent(this@DownloadActivity, ApksInstallResultReceiver::class.java),
                            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        session.commit(callback.intentSender)
                    }
                }.exceptionOrNull()
            }
            statusText.text = if (error == null) "已提交安装，请在系统界面确认" else "安装失败：${error.message}"
        }
    }

    private fun saveToDownloads(file: File) {
        statusText.text = "正在保存到下载目录…"
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                DownloadStorageHelper.saveToSystemDownload(this@DownloadActivity, file, file.name)
            }
            when (outcome) {
                is DownloadStorageHelper.SaveOutcome.Success -> {
                    tvSavedTitle.text = "已保存到${outcome.displayLocation}"
                    tvSavedPath.text = outcome.absolutePath
                    statusText.text = "保存成功"
                }
                is DownloadStorageHelper.SaveOutcome.Failure -> statusText.text = "保存失败：${outcome.reason}"
            }
        }
    }

    /** 打开已安装的应用（包名取自安装包） */
    private fun openInstalledApp() {
        val pkg = apkFile?.let { packageManager.getPackageArchiveInfo(it.absolutePath, 0)?.packageName }
        val launch = pkg?.let { packageManager.getLaunchIntentForPackage(it) }
        if (launch != null) startActivity(launch) else Toast.makeText(this, "应用尚未安装", Toast.LENGTH_SHORT).show()
    }
}
