/*
 * Shows a full-screen picker of installed apps, scans them on a background thread, and lets the
 * user narrow the list by system or user status and by a search keyword before extracting the
 * chosen app's package. The state (allApps, currentFilter, currentKeyword) lives in local
 * variables of show and is shared by the nested functions and listeners, which all run on the UI
 * thread. Background threads touch that state and the views only through runOnUiThread. A tap on a
 * row hides the list, disables the controls and extracts on a new thread, then either dismisses
 * the dialog and calls back or restores the controls and shows a toast.
 */
package com.eltetor.zhshop.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.util.InstalledAppHelper
import java.io.File

object InstalledAppPickerDialog {

    /**
     * Modes the filter button cycles through; the list starts in USER_ONLY unless the scan finds
     * no user apps.
     */
    private enum class FilterMode { USER_ONLY, ALL, SYSTEM_ONLY }

    fun show(
        activity: Activity,
        onAppSelected: (apkFile: File, iconFile: File?, appInfo: InstalledAppHelper.InstalledAppInfo) -> Unit
    ) {
        val dialog = Dialog(activity, R.style.Theme_Zhshop)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_installed_apps, null)
        dialog.setContentView(view)
        // Sizing the window to MATCH_PARENT in both directions makes the picker fill the screen
        // instead of wrapping its content.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        val tvTitle = view.findViewById<TextView>(R.id.tvInstalledAppsTitle)
        val tvCount = view.findViewById<TextView>(R.id.tvInstalledAppsCount)
        val etSearch = view.findViewById<EditText>(R.id.etSearchInstalledApp)
        val btnFilter = view.findViewById<TextView>(R.id.btnToggleFilterSystem)
        val layoutLoading = view.findViewById<View>(R.id.layoutLoadingInstalledApps)
        val tvLoadingStatus = view.findViewById<TextView>(R.id.tvLoadingStatus)
        val tvNoData = view.findViewById<TextView>(R.id.tvNoInstalledApps)
        val rvApps = view.findViewById<RecyclerView>(R.id.rvInstalledApps)

        rvApps.layoutManager = LinearLayoutManager(activity)

        // Stays empty until the scan thread posts its result, so filtering or typing before then
        // works on an empty list.
        var allApps: List<InstalledAppHelper.InstalledAppInfo> = emptyList()
        var currentFilter = FilterMode.USER_ONLY
        var currentKeyword = ""

        // 更新筛选按钮文字
        fun updateFilterButtonText(filter: FilterMode) {
            btnFilter.text = when (filter) {
                FilterMode.USER_ONLY -> "用户应用"
                FilterMode.ALL -> "全部应用"
                FilterMode.SYSTEM_ONLY -> "系统应用"
            }
        }

        // 应用筛选 + 搜索，刷新列表
        fun applyFilterAndDisplay() {
            // Filtering runs in two stages: the mode filter first, then the keyword filter on what
            // remains.
            val filtered = when (currentFilter) {
                FilterMode.USER_ONLY -> allApps.filter { !it.isSystemApp }
                FilterMode.SYSTEM_ONLY -> allApps.filter { it.isSystemApp }
                FilterMode.ALL -> allApps
            }

            // A keyword of only spaces counts as blank and skips the search. Otherwise it is
            // trimmed and lowercased and matched as a substring of the lowercased name or package,
            // so " Cam " becomes "cam" and matches both "Camera" and "com.x.camera".
            val displayed = if (currentKeyword.isNotBlank()) {
                val kw = currentKeyword.trim().lowercase()
                filtered.filter {
                    it.appName.lowercase().contains(kw) ||
                            it.packageName.lowercase().contains(kw)
                }
            } else filtered

            tvCount.text = "共 ${displayed.size} 个应用"

            if (displayed.isEmpty()) {
                tvNoData.visibility = View.VISIBLE
                rvApps.visibility = View.GONE
            } else {
                tvNoData.visibility = View.GONE
                rvApps.visibility = View.VISIBLE
            }
            // A new adapter replaces the old one on every call, so every row is rebound each time
            // rather than only the rows that changed.
            rvApps.adapter = InstalledAppsAdapter(displayed) { appInfo ->
                // 点击应用：提取安装包并回调
                layoutLoading.visibility = View.VISIBLE
                tvLoadingStatus.text = "正在提取「${appInfo.appName}」安装包…"
                rvApps.visibility = View.GONE
                etSearch.isEnabled = false
                btnFilter.isEnabled = false
                // Extraction runs off the UI thread, and each progress string it reports is posted
                // back to the UI thread to update the loading text.
                Thread {
                    val result = InstalledAppHelper.extractInstalledApp(
                        activity, appInfo
                    ) { status ->
                        activity.runOnUiThread { tvLoadingStatus.text = status }
                    }
                    activity.runOnUiThread {
                        // If the activity is finishing or destroyed, the result is dropped without
                        // touching views or calling back.
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        if (result != null) {
                            dialog.dismiss()
                            // The dialog is dismissed before the callback runs, so the caller gets
                            // the APK file, the exported icon (if any) and the chosen app once the
                            // picker is gone.
                            onAppSelected(result.first, result.second, appInfo)
                        } else {
                            // On failure the list and controls are restored, so the user can pick
                            // again with the same filter and keyword.
                            layoutLoading.visibility = View.GONE
                            rvApps.visibility = View.VISIBLE
                            etSearch.isEnabled = true
                            btnFilter.isEnabled = true
                            Toast.makeText(
                                activity,
                                "提取应用安装包失败，可能是系统权限受限",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }.start()
            }
        }

        // 初始状态：显示加载动画，异步扫描已安装应用
        layoutLoading.visibility = View.VISIBLE
        tvLoadingStatus.text = "正在扫描已安装应用…"
        rvApps.visibility = View.GONE
        tvNoData.visibility = View.GONE

        // The scan runs on its own thread. Its result replaces allApps only on the UI thread, so
        // the list is never read while it is being replaced.
        Thread {
            val apps = InstalledAppHelper.scanInstalledApps(activity)
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                allApps = apps
                layoutLoading.visibility = View.GONE
                updateFilterButtonText(currentFilter)
                // 若没有任何用户应用，自动切到全部应用模式
                if (allApps.all { it.isSystemApp }) {
                    currentFilter = FilterMode.ALL
                    updateFilterButtonText(currentFilter)
                }
                applyFilterAndDisplay()
            }
        }.start()

        // 筛选按钮切换（用户→全部→系统轮换）
        btnFilter.setOnClickListener {
            currentFilter = when (currentFilter) {
                FilterMode.USER_ONLY -> FilterMode.ALL
                FilterMode.ALL -> FilterMode.SYSTEM_ONLY
                FilterMode.SYSTEM_ONLY -> FilterMode.USER_ONLY
            }
            updateFilterButtonText(currentFilter)
            applyFilterAndDisplay()
        }

        // 搜索框实时过滤
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null text becomes an empty keyword, which shows every app in the current
                // filter mode.
                currentKeyword = s?.toString() ?: ""
                applyFilterAndDisplay()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // The scan thread is already running at this point, and its result is applied through
        // runOnUiThread.
        dialog.show()
    }

    // ===== 已安装应用列表适配器 =====
    private class InstalledAppsAdapter(
        private val apps: List<InstalledAppHelper.InstalledAppInfo>,
        private val onItemClick: (InstalledAppHelper.InstalledAppInfo) -> Unit
    ) : RecyclerView.Adapter<InstalledAppsAdapter.ViewHolder>() {

        /**
         * Looks up each row's views once per inflated row, so binding only sets their contents.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivIcon: ShapeableImageView = view.findViewById(R.id.ivInstalledIcon)
            val tvName: TextView = view.findViewById(R.id.tvInstalledAppName)
            val tvSub: TextView = view.findViewById(R.id.tvInstalledAppSub)
            val tvSize: TextView = view.findViewById(R.id.tvInstalledAppSize)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_installed_app, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val app = apps[position]
            holder.tvName.text = app.appName
            val sysTag = if (app.isSystemApp) "系统" else "用户"
            // The sub line joins the version and package, e.g. "v1.2 · com.example.app". The size
            // line appends the system or user tag to the formatted APK size.
            holder.tvSub.text = "v${app.versionName} · ${app.packageName}"
            holder.tvSize.text = "${InstalledAppHelper.formatFileSize(app.apkSize)} · $sysTag"
            // Both branches set an image, so a recycled row never keeps the icon of the app it
            // showed before.
            if (app.icon != null) {
                holder.ivIcon.setImageDrawable(app.icon)
            } else {
                holder.ivIcon.setImageResource(R.mipmap.ic_launcher)
            }
            // The listener is set again on every bind, so a recycled row reports the app it
            // currently shows.
            holder.itemView.setOnClickListener { onItemClick(app) }
        }

        override fun getItemCount(): Int = apps.size
    }
}
