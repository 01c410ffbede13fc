/*
 * Builds the settings screen: each row is titled and seeded from ZHSettings or ZHAnimator, then
 * its change or click handler writes the new value straight back, so no state is held beyond the
 * view binding and one pending permission callback. onViewCreated runs the setup steps in a fixed
 * order; the title step comes before the listener steps, and renderDownloadPath fills in the
 * download row's value last. Choosing a download location may go through a runtime permission
 * request, whose result returns through onRequestPermissionsResult into the stored callback. A
 * custom background image is copied into app storage and its path saved, and an animation preview
 * is drawn as an overlay on the window's decor view.
 */
package com.eltetor.zhshop.ui.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.eltetor.zhshop.R
import com.eltetor.zhshop.databinding.FragmentSettingsBinding
import com.eltetor.zhshop.ui.splash.SplashActivity
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.ZHDialog
import com.eltetor.zhshop.ui.widget.ZHLoadingView
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.DownloadPathHelper
import com.eltetor.zhshop.util.SystemBarInsets
import com.eltetor.zhshop.util.ZHSettings
import java.io.File

/**
 * 设置页：
 *   · 标题栏统一带 StatusBarInset
 *   · 「动画设置」段（启停 + 预览）
 *   · 网络偏好用 ZHDialog.showSingleChoice
 */
class SettingsFragment : Fragment() {

    /**
     * Holds the binding only while the view exists; onDestroyView sets it back to null.
     */
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so only code running while the
     * view is alive may use it.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Titles are set before the listener setups, and each setup also reads back the saved values,
     * so rows show the stored state when the screen opens.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupItemTitles()
        setupListeners()
        setupAnimSettings()
        setupInstallSettings()
        setupBackgroundSettings()
        renderDownloadPath()
    }

    private fun setupToolbar() {
        // The top inset is added to the back button so it sits below the status bar.
        binding.btnBack.onClick = { findNavController().navigateUp() }
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)
    }

    /**
     * Gives every row its label and, where a setting exists, its saved value; the handlers are
     * attached later by the other setup methods.
     */
    private fun setupItemTitles() {
        // 基本
        binding.cbNotifications.apply { setTitle("允许通知"); setChecked(ZHSettings.notifications) }
        binding.itemNetwork.apply {
            // Only the stored value "wifi_only" shows as Wi-Fi only; any other value, including
            // "any", shows as any network.
            setTitle("网络偏好"); setValueText(if (ZHSettings.networkType == "wifi_only") "仅 Wi-Fi" else "任意网络")
        }
        binding.itemDownloadPath.setTitle("下载目录")
        binding.cbAutoUpdate.apply { setTitle("自动检查更新 (Wi-Fi)"); setChecked(ZHSettings.autoUpdate) }
        // Its checked state is not set here; setupAnimSettings reads it from ZHAnimator instead of
        // ZHSettings.
        binding.cbAnimEnabled.apply {
            setTitle("启用 ZH 动画")
            setSubtitle("关闭后所有动画将立即停用")
        }
        binding.cbSplashAnim.setTitle("启动页动画")
        binding.cbTransitionAnim.setTitle("页面转场动画")
        binding.cbListAnim.setTitle("列表项动画")
        binding.itemAnimPreview.apply { setTitle("预览 ZH 动画"); setValueText("试试看") }
        
        binding.cbAutoInstall.apply { setTitle("自动安装 (Shizuku/Root)"); setChecked(ZHSettings.preferShizuku) }
        binding.itemAdb.setTitle(getString(R.string.pref_adb_entry))
        binding.cbClipboardSearch.apply { setTitle("剪贴板快速搜索"); setChecked(ZHSettings.clipboardSearch) }
        binding.cbAutoRename.apply { setTitle("自动重命名下载包"); setChecked(ZHSettings.autoRenameDownload) }
        binding.cbMinimalistMode.apply { setTitle("强制极简模式"); setChecked(ZHSettings.minimalistMode) }
        binding.cbForceDark.apply { setTitle("强制深色模式"); setChecked(ZHSettings.forceDark) }
        binding.itemClearCache.apply { setTitle("清除下载缓存"); setValueText("清理") }

        // 自定义背景
        binding.itemBgPick.apply { setTitle("自定义背景图片"); setValueText("选择") }
        binding.cbBgBlur.apply { setTitle("背景模糊效果"); setChecked(ZHSettings.customBackgroundBlur) }
        binding.itemBgClear.apply { setTitle("清除自定义背景"); setValueText("清除") }

        binding.itemAbout.setTitle("关于 ZHShop")
    }

    /**
     * Each switch handler writes its new value straight to ZHSettings, with no confirm step.
     */
    private fun setupListeners() {
        binding.cbNotifications.setOnCheckedChange { ZHSettings.notifications = it }

        binding.itemNetwork.setOnClickListener { showNetworkDialog() }

        binding.cbAutoUpdate.setOnCheckedChange { ZHSettings.autoUpdate = it }
        binding.itemDownloadPath.setOnClickListener { showDownloadPathDialog() }

        binding.itemClearCache.setOnClickListener {
            ZHDialog.showConfirm(
                requireActivity(), "清除下载缓存",
                "将立即清除应用内所有临时缓存文件，确定继续？",
                "清理", "取消"
            ) {
                // Runs only after the user confirms, and a success or failure toast follows either
                // way.
                try {
                    // Walks the whole cache directory depth first; see deleteRecursive.
                    deleteRecursive(requireContext().cacheDir)
                    DialogHelper.toastSuccess(requireContext(), "清理完毕，干净得像新手机")
                } catch (e: Exception) {
                    DialogHelper.toastError(requireContext(), "清理失败，缓存躲猫猫呢")
                }
            }
        }

        binding.itemAbout.setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_aboutFragment)
        }
    }

    /** 安装偏好 + 开发者选项 + 剪贴板搜索 + 自动重命名 + 极简/深色模式段。 */
    private fun setupInstallSettings() {
        val context = requireContext()
        binding.cbAutoInstall.setOnCheckedChange {
            // A toast is shown only when the switch is turned on, not when it is turned off.
            ZHSettings.preferShizuku = it
            if (it) DialogHelper.toastInfo(context, "已开启实验性安装加速")
        }
        binding.itemAdb.setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_adbFragment)
        }
        binding.cbClipboardSearch.setOnCheckedChange { ZHSettings.clipboardSearch = it }
        binding.cbAutoRename.setOnCheckedChange { ZHSettings.autoRenameDownload = it }
        // Saves at once, but the toast tells the user the home screen must restart to show the
        // change.
        binding.cbMinimalistMode.setOnCheckedChange {
            ZHSettings.minimalistMode = it
            DialogHelper.toastInfo(context, "部分改动需重启首页生效")
        }
        binding.cbForceDark.setOnCheckedChange {
            ZHSettings.forceDark = it
            DialogHelper.toastInfo(context, "重启应用以应用主题改动")
        }
    }

    /**
     * 动画段：总开关 + 三个子开关 + 预览按钮。
     * 主开关关闭时子开关禁用并置灰。
     */
    private fun setupAnimSettings() {
        val context = requireContext()
        binding.cbAnimEnabled.setChecked(ZHAnimator.isAnimEnabled(context))
        binding.cbSplashAnim.setChecked(ZHAnimator.isSplashEnabled(context))
        binding.cbTransitionAnim.setChecked(ZHAnimator.isTransitionEnabled(context))
        binding.cbListAnim.setChecked(ZHAnimator.isListAnimEnabled(context))

        // Turning the master switch off only disables and dims the three sub-switches; their own
        // saved values stay as they are, so turning it back on restores them.
        binding.cbAnimEnabled.setOnCheckedChange { on ->
            ZHAnimator.setAnimEnabled(context, on)
            // 子开关跟随主开关的禁用态（但不清掉用户之前的选择）
            binding.cbSplashAnim.isEnabled = on
            binding.cbTransitionAnim.isEnabled = on
            binding.cbListAnim.isEnabled = on
            binding.cbSplashAnim.alpha = if (on) 1f else 0.4f
            binding.cbTransitionAnim.alpha = if (on) 1f else 0.4f
            binding.cbListAnim.alpha = if (on) 1f else 0.4f
        }
        // Each sub-switch saves its own flag whenever it changes, no matter what the master switch
        // shows.
        binding.cbSplashAnim.setOnCheckedChange { ZHAnimator.setSplashEnabled(context, it) }
        binding.cbTransitionAnim.setOnCheckedChange { ZHAnimator.setTransitionEnabled(context, it) }
        binding.cbListAnim.setOnCheckedChange { ZHAnimator.setListAnimEnabled(context, it) }

        // 初始置灰状态
        val master = ZHAnimator.isAnimEnabled(context)
        // The disabled and dimmed state at alpha 0.4 is applied here from the saved master value,
        // since it is not set in XML.
        binding.cbSplashAnim.isEnabled = master
        binding.cbTransitionAnim.isEnabled = master
        binding.cbListAnim.isEnabled = master
        binding.cbSplashAnim.alpha = if (master) 1f else 0.4f
        binding.cbTransitionAnim.alpha = if (master) 1f else 0.4f
        binding.cbListAnim.alpha = if (master) 1f else 0.4f

        binding.itemAnimPreview.setOnClickListener { showAnimPreview() }
    }

    /**
     * 动画预览：在 Activity 根容器上盖一层全屏遮罩，
     * 展示 Logo、三种 Loading 和提示文字，点击任意位置关闭。
     *
     * @see SplashActivity.ZHLogoView
     */
    private fun showAnimPreview() {
        val ctx = requireContext()
        val density = ctx.resources.displayMetrics.density
        // Rounds to the nearest pixel; at density 2.75, dp(80) is 220 + 0.5, which becomes 220,
        // and dp(48) is 132.
        fun dp(value: Int) = (value * density + 0.5f).toInt()

        // A translucent full-screen layer; the overlay's own click handler closes it.
        val overlay = android.widget.FrameLayout(ctx).apply {
            setBackgroundColor(android.graphics.Color.parseColor("#CC0D1117"))
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // 居中垂直的内层容器，方便 Logo / Caption / 三种 Loading 垂直排列
        val stack = android.widget.LinearLayout(ctx).apply {
            // A vertical stack with centered gravity keeps the logo, the three loaders and the
            // hint grouped in the middle of the screen.
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Logo：复用 SplashActivity.ZHLogoView
        val logo = SplashActivity.ZHLogoView(ctx).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                dp(80), dp(80)
            )
        }

        // 三种 Loading 模式演示
        val stroke = ZHLoadingView(ctx).apply {
            // Modes 0, 1 and 2 give the three loader styles side by side; only the third, at mode
            // 2, is wider at 64 by 48 dp.
            setMode(0)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                dp(48), dp(48)
            ).apply { topMargin = dp(24) }
        }
        val crawl = ZHLoadingView(ctx).apply {
            setMode(1)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                dp(48), dp(48)
            ).apply { topMargin = dp(16) }
        }
        val sticker = ZHLoadingView(ctx).apply {
            setMode(2)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                dp(64), dp(48)
            ).apply { topMargin = dp(16) }
        }

        // 底部提示文字：点击任意位置关闭
        val hint = android.widget.TextView(ctx).apply {
            text = "点击任意位置关闭"
            setTextColor(android.graphics.Color.parseColor("#FFFF8A95"))
            textSize = 12f
            gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(32) }
        }

        // The order of the addView calls sets the order top to bottom: logo, the three loaders,
        // then the hint.
        stack.addView(logo)
        stack.addView(stroke)
        stack.addView(crawl)
        stack.addView(sticker)
        stack.addView(hint)
        overlay.addView(stack)

        // 播入场动画
        ZHAnimator.bounce(logo, ctx)

        // 直接添加到 DecorView 上
        val root = requireActivity().window.decorView as android.view.ViewGroup
        root.addView(overlay, android.widget.FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // 点击任意位置关闭
        overlay.setOnClickListener {
            // The removal delay of 200 ms matches the fade duration, so the overlay leaves the
            // window only after it has faded out.
            ZHAnimator.fadeOut(overlay, duration = 200, context = ctx)
            overlay.postDelayed({ root.removeView(overlay) }, 200)
        }
    }

    // ---- 网络偏好 --------------------------------------------------

    private fun showNetworkDialog() {
        // Index 0 stands for "any" and index 1 for "wifi_only"; the text before the full-width
        // parenthesis is the short label shown in the row.
        val options = arrayOf("任意网络（Wi-Fi/流量都跑）", "仅 Wi-Fi（土豪请忽略）")
        // Any stored value other than "wifi_only" preselects the first option.
        val current = if (ZHSettings.networkType == "wifi_only") 1 else 0
        ZHDialog.showSingleChoice(
            requireActivity(), "选个网络模式吧", options, current,
            "我再想想"
        ) { which ->
            ZHSettings.networkType = if (which == 1) "wifi_only" else "any"
            // For which = 1, the label "仅 Wi-Fi（土豪请忽略）" is cut to "仅 Wi-Fi", the same text
            // setupItemTitles shows for "wifi_only".
            binding.itemNetwork.setValueText(options[which].substringBefore("（"))
            DialogHelper.toastSuccess(requireContext(), "已切换到「${options[which].substringBefore("（")}」")
        }
    }

    // ---- 下载路径偏好 ---------------------------------------------

    /** 把当前下载路径模式回显到 itemDownloadPath 的 valueText 上 */
    private fun renderDownloadPath() {
        // Reads the saved mode and shows its display name as the row's value; it is called on open
        // and after every successful mode change.
        val ctx = requireContext()
        val mode = DownloadPathHelper.getMode(ctx)
        binding.itemDownloadPath.setValueText(DownloadPathHelper.getDisplayName(ctx, mode))
    }

    /** 选 App 私有 / 公共 Download，选公共时顺手检查存储权限兜底 */
    private fun showDownloadPathDialog() {
        // Index 1 maps to mode "public" and index 0 to "private".
        val options = arrayOf(
            "应用私有目录（无需权限，App 内可见）",
            "系统下载目录（/Download，需要存储权限）"
        )
        val current = if (DownloadPathHelper.getMode(requireContext()) == "public") 1 else 0
        ZHDialog.showSingleChoice(
            requireActivity(), "选个下载位置", options, current,
            "我再想想"
        ) { which ->
            val mode = if (which == 1) "public" else "private"
            // Only the public choice without permission takes the permission path; the private
            // choice, or public with permission already held, is saved at once.
            if (mode == "public" && !DownloadPathHelper.hasStoragePermission(requireContext())) {
                requestStoragePermission(mode)
            } else {
                DownloadPathHelper.setMode(requireContext(), mode)
                renderDownloadPath()
                DialogHelper.toastSuccess(
                    requireContext(),
                    "已切换到「${DownloadPathHelper.getDisplayName(requireContext(), mode)}」"
                )
            }
        }
    }

    /** 用户选"公共 Download" 但没权限时走这里 */
    private fun requestStoragePermission(pendingMode: String) {
        // From Android 10 (API 29) on, no storage permission is requested, and the public mode is
        // saved directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 不申请存储权限，直接切换
            DownloadPathHelper.setMode(requireContext(), pendingMode)
            renderDownloadPath()
            DialogHelper.toastSuccess(
                requireContext(),
                "已切换到「${DownloadPathHelper.getDisplayName(requireContext(), pendingMode)}」"
            )
            return
        }
        // 老机型必须走 WRITE_EXTERNAL_STORAGE 运行时权限
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            DownloadPathHelper.setMode(requireContext(), pendingMode)
            renderDownloadPath()
            DialogHelper.toastSuccess(
                requireContext(),
                "已切换到「${DownloadPathHelper.getDisplayName(requireContext(), pendingMode)}」"
            )
            return
        }
        // Stored before the request is made, so the result handler can finish this choice; only
        // one pending choice is kept, and a newer request replaces it.
        storagePermissionCallback = { granted ->
            if (granted) {
                DownloadPathHelper.setMode(requireContext(), pendingMode)
                renderDownloadPath()
                DialogHelper.toastSuccess(
                    requireContext(),
                    "已切换到「${DownloadPathHelper.getDisplayName(requireContext(), pendingMode)}」"
                )
            } else {
                // On denial setMode is not called, so the saved mode stays as it was before the
                // dialog.
                DialogHelper.toastWarn(requireContext(), "没拿到存储权限，回退到应用私有目录")
            }
        }
        requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            REQUEST_STORAGE_PERMISSION
        )
    }

    /**
     * Set by requestStoragePermission and cleared once onRequestPermissionsResult has run it.
     */
    private var storagePermissionCallback: ((Boolean) -> Unit)? = null

    companion object {
        /**
         * Request code that lets onRequestPermissionsResult pick out its own storage request.
         */
        private const val REQUEST_STORAGE_PERMISSION = 1001
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // The grant results can be empty when the request is cancelled, and that case counts
            // as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            storagePermissionCallback?.invoke(granted)
            // Cleared after one use so a later result does not apply an old pending mode again.
            storagePermissionCallback = null
        }
    }

    // ---- 自定义背景 --------------------------------------------------

    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The picked content URI may not stay readable, so the image is copied into app
            // storage and only the file path is saved.
            try {
                // 把图片拷贝到内部存储
                val to = File(requireContext().filesDir, "custom_bg.jpg")
                requireContext().contentResolver.openInputStream(uri)?.use { input ->
                    to.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // The absolute file path is stored, not the picked URI, and a non-empty value is
                // what updateBgStatus treats as set.
                ZHSettings.customBackgroundUri = to.absolutePath
                updateBgStatus()
                // 需重启应用生效
                DialogHelper.toastSuccess(requireContext(), "背景已设置，重启应用生效")
            } catch (e: Exception) {
                // Any failure to read or copy leaves the stored path unchanged and shows a
                // warning.
                Log.e("Settings", "copy bg image failed", e)
                DialogHelper.toastWarn(requireContext(), "背景图片保存失败")
            }
        }
    }

    /**
     * Shows the current background state, then attaches handlers for the blur switch, picking an
     * image and clearing it.
     */
    private fun setupBackgroundSettings() {
        updateBgStatus()

        binding.cbBgBlur.setOnCheckedChange {
            ZHSettings.customBackgroundBlur = it
            DialogHelper.toastInfo(requireContext(), "重启应用后生效")
        }

        binding.itemBgPick.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }

        binding.itemBgClear.setOnClickListener {
            ZHDialog.showConfirm(
                requireActivity(), "清除背景",
                "确定要清除自定义背景图片吗？",
                "清除", "取消"
            ) {
                try {
                    // A failed delete is ignored, and the settings are reset below anyway.
                    File(requireContext().filesDir, "custom_bg.jpg").delete()
                } catch (_: Exception) { }
                ZHSettings.customBackgroundUri = ""
                // Blur is turned off together with the image, and the switch is unchecked too so
                // the screen matches the saved values.
                ZHSettings.customBackgroundBlur = false
                binding.cbBgBlur.setChecked(false)
                updateBgStatus()
                DialogHelper.toastSuccess(requireContext(), "背景已清除，重启应用生效")
            }
        }
    }

    /**
     * Only the subtitle changes, showing set or not set depending on whether the stored path is
     * empty.
     */
    private fun updateBgStatus() {
        val uri = ZHSettings.customBackgroundUri
        val hasBg = uri.isNotEmpty()
        binding.itemBgPick.setSubtitle(if (hasBg) "已设置" else "未设置")
    }

    // ---- 清理 ----------------------------------------------------------

    private fun deleteRecursive(fileOrDir: File) {
        if (fileOrDir.isDirectory) {
            fileOrDir.listFiles()?.forEach { deleteRecursive(it) }
        }
        fileOrDir.delete()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the destroyed view is not kept alive while the fragment itself
        // remains.
        _binding = null
    }
}
