package com.eltetor.zhshop

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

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
        // issue 9: download each of urls in turn (MultiThreadDownloader), show progress and speed, save, then install by the chosen method (dialog_install_method).
    }
}
