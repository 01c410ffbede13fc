/*
 * Shows the details of one app, whose id comes from the navigation arguments. On view creation it
 * asks AppDetailViewModel for the detail, the download stats and the safety report, and, for a
 * logged-in user, the subscribe and like state; each LiveData observer then renders its part into
 * the view binding. A download click passes a compatibility gate built from lastCompatResult,
 * which updateCompatibilityWarning rewrites on every detail bind. It then either queues a task in
 * DownloadTaskManager or starts the view model's single download. Completion swaps the download
 * button for the install/delete group, and install and delete both find the file through the view
 * model's last file name.
 */
package com.eltetor.zhshop.ui.detail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.textfield.TextInputEditText
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.model.AppDetail
import com.eltetor.zhshop.data.model.DownloadStatsResponse
import com.eltetor.zhshop.data.model.DownloadTaskStatus
import com.eltetor.zhshop.data.model.SafetyReportResponse
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.databinding.FragmentAppDetailBinding
import com.eltetor.zhshop.service.BackgroundDownloadService
import com.eltetor.zhshop.ui.compat.CompatibilityWarningView
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.ZHDialog
import com.eltetor.zhshop.util.AppDownloadManager
import com.eltetor.zhshop.util.AuthManager
import com.eltetor.zhshop.util.ButtonAnimator
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.InstallHelper
import com.eltetor.zhshop.util.SystemBarInsets
import com.eltetor.zhshop.util.ZHSettings
import com.eltetor.zhshop.util.adb.AdbConnectionManager
import com.eltetor.zhshop.util.compat.AppCompatibilityChecker
import com.eltetor.zhshop.util.download.DownloadTaskManager

import java.io.File

import kotlin.math.log10
import kotlin.math.pow

import kotlinx.coroutines.launch

/**
 * 应用详情页 —— 卡片流布局 + 动画
 *
 * 动画：入场渐显 + 按钮态切换 + 截图页码指示器
 */
class AppDetailFragment : Fragment() {

    /**
     * Holds the binding from onCreateView until onDestroyView nulls it. The binding getter asserts
     * non-null, so it may only be read while the view exists.
     */
    private var _binding: FragmentAppDetailBinding? = null
    private val binding get() = _binding!!

    /**
     * The appId in these arguments keys every load, the transition name and each like, subscribe,
     * review and report call.
     */
    private val args: AppDetailFragmentArgs by navArgs()
    /**
     * The view model is scoped to this fragment. Its factory builds the repository on
     * RetrofitClient.apiService the first time the property is read.
     */
    internal val viewModel: AppDetailViewModel by viewModels {
        AppDetailViewModel.Factory(
            AppRepository(RetrofitClient.apiService),
        )
    }

    /**
     * Assigned in onViewCreated before any listener is set. It starts the single-thread download
     * and resolves the downloaded file for install and delete.
     */
    private lateinit var downloadManager: AppDownloadManager
    private lateinit var reviewAdapter: ReviewAdapter
    private lateinit var screenshotAdapter: ScreenshotAdapter
    private lateinit var permissionAdapter: PermissionAdapter
    private lateinit var versionAdapter: AppVersionAdapter

    /**
     * These are computed on first read from the screen density and give the pixel sizes of the tag
     * chips. For example, density 3.0 gives gap6 = 18, padH8 = 24 and padV3 = 9 pixels, each
     * truncated by toInt.
     */
    private val density by lazy { resources.displayMetrics.density }
    private val gap6 by lazy { (6f * density).toInt() }
    private val padH8 by lazy { (8f * density).toInt() }
    private val padV3 by lazy { (3f * density).toInt() }

    /** 入场动画目标清单，用于 onDestroyView 中安全取消 */
    private val entranceAnimations = mutableListOf<View>()

    /** 上一次的兼容性检测结果，下载前据此判断是否拦截 */
    private var lastCompatResult: AppCompatibilityChecker.Result? = null

    /** 兼容警告条，动态插入到头部容器中 */
    private var compatWarningView: CompatibilityWarningView? = null

    /**
     * The layout is inflated with attachToRoot false because the fragment manager adds the
     * returned root to the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAppDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Setup order matters here. setupRecyclerView creates the adapters that bindAppDetail later
     * fills. observeViewModel registers the observers before the loads below start, so their
     * results have somewhere to land.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 创建下载管理器
        downloadManager = AppDownloadManager(requireContext())

        setupSharedElementTransition()
        setupToolbar()
        setupRecyclerView()
        setupListeners()
        observeViewModel()
        // The detail, stats and safety loads run independently. Each one reports only through its
        // own LiveData observer in observeViewModel.
        viewModel.loadAppDetails(args.appId)
        // 加载下载统计数据
        viewModel.loadDownloadStats(args.appId)
        // 加载安全扫描报告
        viewModel.loadSafetyReport(args.appId)
        // 加载订阅与点赞状态
        val authManager = AuthManager.getInstance(requireContext())
        // Subscribe and like state are fetched only for a logged-in user. The like row is shown
        // only once the token check reports success; otherwise it stays as the layout defines it
        // until the isLiked observer fires.
        if (authManager.isLoggedIn) {
            authManager.ensureValidToken { result ->
                if (result.isSuccess) {
                    // A null access token is sent as an empty string. The callback reads binding
                    // directly, so it relies on the view still existing when ensureValidToken
                    // answers.
                    viewModel.loadSubscribeStatus(authManager.accessToken ?: "", args.appId)
                    viewModel.loadLikeStatus(authManager.accessToken ?: "", args.appId)
                    binding.llLikeRow.visibility = View.VISIBLE
                }
            }
        }
        // 下载按钮初始状态
        showDownloadButton()

    }

    // ────────────────────────────────────────
    // 下载按钮逻辑
    // ────────────────────────────────────────
    private fun showDownloadButton() {
        // Sets the idle state: the download button is shown and the install/delete group is
        // hidden. Throughout this class, the Boolean passed to ButtonAnimator.animateStateChange
        // picks shown (true) or hidden (false).
        ButtonAnimator.animateStateChange(binding.btnDownload, true)
        ButtonAnimator.animateStateChange(binding.llDownloadActions, false)
    }

    // ────────────────────────────────────────
    // 工具栏
    // ────────────────────────────────────────
    private fun setupToolbar() {
        // onClick is a property of this button type, not the standard click listener. navigateUp
        // pops back to the previous destination.
        binding.btnBack.onClick = {
            findNavController().navigateUp()
        }
        // 自适应顶部 Insets：沉浸式全面屏下也能正确避让状态栏
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)
    }

    // ────────────────────────────────────────
    // 共享元素过渡配置
    // ────────────────────────────────────────
    private fun setupSharedElementTransition() {
        // The shared-element transition pairs views by this name, so it is built from the same app
        // id. The enter transition is postponed until the icon request finishes or the 800 ms
        // timer fires, whichever comes first.
        binding.ivAppIcon.transitionName = "app_icon_${args.appId}"
        // 延迟执行入场过渡，等待图标加载
        postponeEnterTransition()
        // 兜底：如果图片加载失败或超时，800ms 后强制启动入场过渡
        binding.ivAppIcon.postDelayed({
            // runCatching guards against the timer firing after the fragment has left its host.
            // The Glide listener in bindAppDetail makes the same call.
            runCatching { startPostponedEnterTransition() }
        }, 800L)
    }

    // ────────────────────────────────────────
    // RecyclerView 配置
    // ────────────────────────────────────────
    private fun setupRecyclerView() {
        // ── 评论列表
        reviewAdapter = ReviewAdapter()
        // Reviews keep the layout manager set in XML, if any. No fixed size is set because the
        // list length changes with each submitted list.
        binding.rvReviews.apply {
            adapter = reviewAdapter
            setHasFixedSize(false)     // 评论数动态变化
            setItemViewCacheSize(8)    // 缓存 8 个离屏 ViewHolder
        }

        // ── 截图横向列表
        screenshotAdapter = ScreenshotAdapter { position ->
            val appDetail = viewModel.app.value
            val screenshotUrls = appDetail?.screenshotUrls
            // It navigates only when screenshots exist. The viewer receives the full URL array,
            // the tapped index as its start page and the app name.
            if (!screenshotUrls.isNullOrEmpty() && appDetail != null) {
                val action = AppDetailFragmentDirections
                    .actionAppDetailFragmentToScreenshotViewerFragment(
                        appDetail.screenshotUrls.toTypedArray(),
                        position,
                        appDetail.name
                    )
                findNavController().navigate(action)
            }
        }
        // The horizontal screenshot strip has a fixed size and no item animator. A new list
        // therefore swaps in without add or remove animations.
        binding.rvScreenshots.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = screenshotAdapter
            setHasFixedSize(true)
            setItemViewCacheSize(6)    // 缓存 6 个离屏截图 ViewHolder
            // 截图列表是静态资源，关闭 item 增删动画
            itemAnimator = null
        }
        // 截图滑动时同步更新页码指示器
        binding.rvScreenshots.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The indicator follows the first visible item, so a partly scrolled-off screenshot
            // still counts. If the layout manager is not a LinearLayoutManager, the position falls
            // back to 0.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = rv.layoutManager as? LinearLayoutManager
                val position = layoutManager?.findFirstVisibleItemPosition() ?: 0
                updateScreenshotIndicator(position)
            }
        })

        // ── 权限列表（简单文字列表）
        permissionAdapter = PermissionAdapter()
        // Both the permission and the version lists are vertical, and their data comes only from
        // bindAppDetail.
        binding.rvPermissions.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = permissionAdapter
            setItemViewCacheSize(6)
        }

        // ── 版本历史列表
        versionAdapter = AppVersionAdapter()
        binding.rvVersions.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = versionAdapter
            setItemViewCacheSize(6)
        }
    }

    // ────────────────────────────────────────
    // 交互监听器
    // ────────────────────────────────────────
    private fun setupListeners() {
        // —— 下载按钮
        binding.btnDownload.setOnClickListener {
            // The click runs a fixed order of steps. With no loaded app it does nothing. With no
            // package URL it warns and stops. A blocked compat result refuses the download. An SDK
            // level of BLOCK asks for confirmation. Anything else downloads straight away.
            val app = viewModel.app.value ?: return@setOnClickListener
            val url = app.packageUrlCompat
            if (url.isNullOrEmpty()) {
                DialogHelper.toastWarn(requireContext(), "暂时没有下载链接呢...")
                return@setOnClickListener
            }
            // 兼容性被阻断时直接拦截
            val compat = lastCompatResult
            // isBlocked stops the download with no way to continue, and the toast joins every
            // compat message with a full-width semicolon. A null result, meaning no bind has
            // finished yet, passes this check.
            if (compat?.isBlocked == true) {
                DialogHelper.toastError(requireContext(),
                    "本应用不兼容当前设备：${compat.allMessages.joinToString("；")}")
                return@setOnClickListener
            }
            // SDK 版本不兼容时弹确认（不阻断，用户可选择继续）
            if (compat != null && compat.sdk == AppCompatibilityChecker.Level.BLOCK) {
                showCompatibilityConfirmDialog(app, url, compat)
                return@setOnClickListener
            }
            startDownloadFlow(app, url)
        }

        // —— 安装按钮
        binding.btnInstall.setOnClickListener {
            installApp()
        }

        // —— 删除安装包按钮
        binding.btnDelete.setOnClickListener {
            deleteDownloadedFile()
        }

        // —— 发表评论
        binding.btnAddReview.setOnClickListener {
            showReviewDialog()
        }

        // —— 举报
        binding.btnReport.setOnClickListener {
            showReportDialog()
        }

        // —— 订阅
        binding.btnSubscribe.setOnClickListener {
            handleSubscribeClick()
        }

        // —— 点赞
        binding.btnLike.setOnClickListener {
            handleLikeClick()
        }

        // —— 复制下载链接
        binding.btnCopyLink.setOnClickListener {
            val app = viewModel.app.value ?: return@setOnClickListener
            val url = app.packageUrlCompat
            if (url.isNullOrEmpty()) {
                DialogHelper.toastWarn(requireContext(), "没有可复制的下载链接")
                return@setOnClickListener
            }
            // The clip carries the label "download_link" and the raw package URL.
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("download_link", url))
            DialogHelper.toastSuccess(requireContext(), "链接已复制")
        }

        // —— 打开应用
        binding.btnOpenApp.setOnClickListener {
            val app = viewModel.app.value ?: return@setOnClickListener
            try {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity or cannot be resolved, and that case gets the warning toast.
                val intent = requireContext().packageManager
                    .getLaunchIntentForPackage(app.packageNameCompat)
                if (intent != null) {
                    startActivity(intent)
                } else {
                    DialogHelper.toastWarn(requireContext(), "无法启动该应用")
                }
            } catch (e: Exception) {
                DialogHelper.toastError(requireContext(), "启动失败: ${e.message}")
            }
        }

        // —— 卸载
        binding.btnUninstall.setOnClickListener {
            val app = viewModel.app.value ?: return@setOnClickListener
            try {
                // ACTION_DELETE with a package: URI hands the uninstall to the system UI. The
                // result is not observed here; onResume refreshes the open and uninstall buttons
                // on return.
                val intent = Intent(Intent.ACTION_DELETE).apply {
                    data = Uri.parse("package:${app.packageNameCompat}")
                }
                startActivity(intent)
            } catch (e: Exception) {
                DialogHelper.toastError(requireContext(), "卸载失败: ${e.message}")
            }
        }
    }

    /**
     * 真正触发下载的入口（共用给"无兼容风险直接下"和"用户确认后下"两条路径）
     */
    private fun startDownloadFlow(app: AppDetail, url: String) {
        // 记录下载统计
        viewModel.recordDownload(app.id)
        // 决定走哪条路径：增强下载（多线程/后台队列）or 单线程
        // The file name comes from the app name. Install and delete look up the downloaded file by
        // the viewModel's lastFileName.
        val fileName = "${app.name}.apk"
        // Either setting alone is enough to route the download through the task queue; with both
        // off it uses the view model's own download.
        val useEnhanced = ZHSettings.multiThreadDownload ||
                ZHSettings.backgroundDownload
        if (useEnhanced) {
            startEnhancedDownload(app, url, fileName)
        } else {
            // The view model owns the progress and completion state for this path. Its LiveData
            // drives the same observers as the queued path.
            viewModel.startDownload(downloadManager, url, fileName)
            DialogHelper.toastInfo(requireContext(), "开冲！下载中...")
        }
    }

    /**
     * 走 DownloadTaskManager 入队 + 订阅进度（多线程/后台下载开启时），失败时降级为单线程下载
     */
    private fun startEnhancedDownload(
        app: AppDetail,
        url: String,
        fileName: String,
    ) {
        // Any exception anywhere in this block, from the enqueue call through starting the
        // service, sends control to the fallback. The fallback resets the downloading flag and
        // then starts the single-thread download with the same URL and file name.
        runCatching {
            // The task carries the app id, name, URL, target file name and icon URL, with an empty
            // string standing in for a missing icon.
            val task = DownloadTaskManager.enqueue(
                app.id,
                app.name,
                url,
                fileName,
                app.iconUrlCompat ?: "",
            )
            viewModel.setDownloading(true)   // 让按钮显示下载态
            // 订阅任务进度 → UI 更新到 ViewModel
            observeEnhancedDownloadTask(task.id)
            // 触发后台 Service
            BackgroundDownloadService.start(requireContext())
            DialogHelper.toastInfo(requireContext(), "已加入下载队列")
        }.onFailure { e ->
            Log.e("AppDetail", "enhanced download failed, fallback", e)
            // 兜底：降级到 ViewModel.startDownload（保证不阻塞用户）
            viewModel.setDownloading(false)
            viewModel.startDownload(downloadManager, url, fileName)
            DialogHelper.toastInfo(requireContext(), "开冲！下载中...")
        }
    }

    /**
     * 订阅任务进度 → ViewModel
     */
    private fun observeEnhancedDownloadTask(taskId: String) {
        // The coroutine runs in the view lifecycle scope and is cancelled in onDestroyView. Every
        // emission of the whole task list is scanned for this id, and emissions that lack it are
        // skipped. Progress is forwarded on every match. COMPLETED flips the view model into the
        // install state, and FAILED shows the task's error or a default message.
        viewLifecycleOwner.lifecycleScope.launch {
            DownloadTaskManager.tasks.collect { all ->
                val task = all.find { it.id == taskId } ?: return@collect
                viewModel.setDownloadProgress(task.progressPercent)
                when (task.status) {
                    DownloadTaskStatus.COMPLETED -> {
                        viewModel.setDownloading(false)
                        viewModel.setDownloadComplete(true)
                    }
                    DownloadTaskStatus.FAILED -> {
                        viewModel.setDownloading(false)
                        DialogHelper.toastError(
                            requireContext(),
                            "下载失败：${task.errorMessage ?: "未知错误"}"
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * 兼容性警告确认对话框
     */
    private fun showCompatibilityConfirmDialog(
        app: AppDetail,
        url: String,
        compat: AppCompatibilityChecker.Result,
    ) {
        // Each compat message becomes a bullet line. Confirming calls startDownloadFlow directly,
        // so the compat gate is not checked a second time.
        ZHDialog.showConfirm(
            requireActivity(),
            title = "兼容性警告",
            message = "此应用在当前设备上可能存在兼容性问题：\n\n" +
                    compat.allMessages.joinToString("\n") { "• $it" } +
                    "\n\n是否仍要下载？",
            confirmText = "仍要下载",
            onConfirm = { startDownloadFlow(app, url) },
        )
    }

    /**
     * 点赞按钮点击
     */
    private fun handleLikeClick() {
        // A user who is not logged in is sent to the login screen. Otherwise the token is
        // refreshed asynchronously, and the current isLiked value, with null read as false, tells
        // the view model which way to toggle.
        val authManager = AuthManager.getInstance(requireContext())
        if (!authManager.isLoggedIn) {
            DialogHelper.toastWarn(requireContext(), "请先登录后再点赞")
            findNavController().navigate(R.id.action_appDetailFragment_to_loginFragment)
            return
        }
        authManager.ensureValidToken { result ->
            if (result.isSuccess) {
                val isLiked = viewModel.isLiked.value ?: false
                viewModel.toggleLike(authManager.accessToken ?: "", args.appId, isLiked)
            } else if (result.isFailure) {
                DialogHelper.toastError(requireContext(), "登录已失效，请重新登录")
            }
        }
    }

    /**
     * 订阅按钮点击
     */
    private fun handleSubscribeClick() {
        val authManager = AuthManager.getInstance(requireContext())
        if (!authManager.isLoggedIn) {
            DialogHelper.toastWarn(requireContext(), "请先登录后再订阅")
            findNavController().navigate(R.id.action_appDetailFragment_to_loginFragment)
            return
        }
        // 确保 token 有效
        authManager.ensureValidToken { result ->
            if (result.isSuccess) {
                // This mirrors the like toggle: the current subscription flag, with null read as
                // false, is passed so the view model decides between subscribing and
                // unsubscribing.
                val isSubscribed = viewModel.isSubscribed.value ?: false
                viewModel.toggleSubscription(authManager.accessToken ?: "", args.appId, isSubscribed)
            } else if (result.isFailure) {
                DialogHelper.toastError(requireContext(), "登录已失效，请重新登录")
            }
        }
    }

    /**
     * 显示举报对话框
     */
    private fun showReportDialog() {
        val appId = args.appId
        // The selected index maps back into this array, so the submitted reason is the displayed
        // Chinese text itself.
        val reasons = arrayOf("广告欺诈", "含有病毒", "内容违规", "无法下载/安装", "版本过旧", "其他原因")
        // The single-choice dialog opens with index 0 preselected. The callback receives the
        // chosen index, and only a chosen item triggers reportApp.
        ZHDialog.showSingleChoice(
            requireActivity(),
            "举报该应用",
            reasons,
            0,
            "取消"
        ) { index ->
            viewModel.reportApp(appId, reasons[index])
        }
    }

    // ────────────────────────────────────────
    // 写评论对话框
    // ────────────────────────────────────────
    private fun showReviewDialog() {
        // Login is checked before the dialog is built, so a user who is not logged in never sees
        // the form.
        val authManager = AuthManager.getInstance(requireContext())
        if (!authManager.isLoggedIn) {
            DialogHelper.toastWarn(requireContext(), "请先登录后再发表评价")
            findNavController().navigate(R.id.action_appDetailFragment_to_loginFragment)
            return
        }

        // No parent is passed because the AlertDialog provides the container for the inflated
        // view.
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_review, null)

        val ratingBar = dialogView.findViewById<RatingBar>(R.id.rating_bar)
        val etComment = dialogView.findViewById<TextInputEditText>(R.id.et_comment)
        val btnCancel = dialogView.findViewById<View>(R.id.btn_cancel)
        val btnSubmit = dialogView.findViewById<View>(R.id.btn_submit)

        val dialog = AlertDialog.Builder(requireContext(), R.style.Theme_zhshop_Dialog)
            .setView(dialogView)
            .create()

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnSubmit.setOnClickListener {
            // The rating is truncated, not rounded. A 3.5-star bar submits 3, and a 0.5-star bar
            // becomes 0, which the rating check below rejects.
            val rating = ratingBar.rating.toInt()
            val text = etComment.text?.toString()?.trim() ?: ""

            // The empty-text check runs first, so a form with neither text nor stars reports the
            // missing text.
            if (text.isEmpty()) {
                DialogHelper.toastWarn(requireContext(), "请输入评价内容")
                return@setOnClickListener
            }
            if (rating < 1) {
                DialogHelper.toastWarn(requireContext(), "请先打个分吧")
                return@setOnClickListener
            }

            // 禁用提交按钮，防止重复提交
            btnSubmit.isEnabled = false
            btnSubmit.alpha = 0.5f
            ratingBar.isEnabled = false
            etComment.isEnabled = false
            btnCancel.isEnabled = false

            authManager.ensureValidToken { result ->
                if (result.isSuccess) {
                    viewModel.submitReview(
                        token = authManager.accessToken ?: "",
                        appId = args.appId,
                        rating = rating,
                        comment = text
                    )
                    dialog.dismiss()
                } else if (result.isFailure) {
                    btnSubmit.isEnabled = true
                    btnSubmit.alpha = 1.0f
                    ratingBar.isEnabled = true
                    etComment.isEnabled = true
                    btnCancel.isEnabled = true
                    DialogHelper.toastError(requireContext(), "登录已失效，请重新登录")
                }
            }
        }

        dialog.show()
    }

    // ────────────────────────────────────────
    // 观察 ViewModel
    // ────────────────────────────────────────
    private fun observeViewModel() {
        // All observers are bound to the view lifecycle. They stop at onDestroyView and are
        // registered again for a recreated view, and a newly registered LiveData observer receives
        // the current value at once.
        viewModel.app.observe(viewLifecycleOwner) { app ->
            app?.let { bindAppDetail(it) }
        }

        // A null list is shown as an empty list.
        viewModel.reviews.observe(viewLifecycleOwner) { reviews ->
            reviewAdapter.submitList(reviews ?: emptyList())
        }

        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            binding.progressBar.isVisible = loading == true
        }

        viewModel.error.observe(viewLifecycleOwner) { msg ->
            if (!msg.isNullOrEmpty()) {
                DialogHelper.toastError(requireContext(), msg)
            }
        }

        // The message is shown without a null or empty check, unlike the error and subscribe
        // messages.
        viewModel.reportSuccess.observe(viewLifecycleOwner) { msg ->
            DialogHelper.toastSuccess(requireContext(), msg)
        }

        viewModel.reviewSuccess.observe(viewLifecycleOwner) { msg ->
            DialogHelper.toastSuccess(requireContext(), msg)
        }

        // 安全扫描报告
        viewModel.safetyReport.observe(viewLifecycleOwner) { report ->
            if (report != null) bindSafetyReport(report)
        }

        // 下载统计
        viewModel.downloadStats.observe(viewLifecycleOwner) { stats ->
            if (stats != null) bindDownloadStats(stats)
        }

        // 订阅状态
        viewModel.isSubscribed.observe(viewLifecycleOwner) { subscribed ->
            if (subscribed != null) {
                binding.btnSubscribe.visibility = View.VISIBLE
                if (subscribed) {
                    binding.btnSubscribe.text = "✓ 已订阅更新通知"
                    binding.btnSubscribe.setBackgroundResource(R.drawable.bg_btn_subscribed)
                    // The constant is an ARGB colour: fully opaque white.
                    binding.btnSubscribe.setTextColor(0xFFFFFFFF.toInt())
                } else {
                    binding.btnSubscribe.text = "🔔 订阅更新通知"
                    binding.btnSubscribe.setBackgroundResource(R.drawable.bg_btn_subscribe)
                    binding.btnSubscribe.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.accent)
                    )
                }
            }
        }

        viewModel.subscribeMessage.observe(viewLifecycleOwner) { msg ->
            if (!msg.isNullOrEmpty()) {
                DialogHelper.toastSuccess(requireContext(), msg)
            }
        }

        // 点赞状态
        viewModel.isLiked.observe(viewLifecycleOwner) { liked ->
            if (liked != null) {
                binding.llLikeRow.visibility = View.VISIBLE
                if (liked) {
                    binding.btnLike.text = "♥ 已点赞"
                    // The colour is opaque ARGB 0xFFFF6B6B, used for the liked state.
                    binding.btnLike.setTextColor(0xFFFF6B6B.toInt())
                } else {
                    binding.btnLike.text = "♡ 点赞"
                    binding.btnLike.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.accent)
                    )
                }
            }
        }

        viewModel.likeCount.observe(viewLifecycleOwner) { count ->
            if (count != null) {
                binding.tvLikeCount.text = "$count 人点赞"
            }
        }

        viewModel.likeMessage.observe(viewLifecycleOwner) { msg ->
            if (!msg.isNullOrEmpty()) {
                DialogHelper.toastSuccess(requireContext(), msg)
            }
        }

        // —— 下载进度动画 ——
        // 进度条 progress 平滑过渡
        viewModel.downloadProgress.observe(viewLifecycleOwner) { progress ->
            ButtonAnimator.animateProgress(binding.pbDownloadDetail, progress)
        }

        // —— 下载状态切换 ——
        // 用 ButtonAnimator 切换下载按钮、进度条、安装按钮组的状态
        viewModel.isDownloading.observe(viewLifecycleOwner) { downloading ->
            ButtonAnimator.animateStateChange(binding.pbDownloadDetail, downloading)
            binding.btnDownload.isEnabled = !downloading

            if (downloading) {
                ButtonAnimator.animateStateChange(binding.btnDownload, true)
                ButtonAnimator.animateStateChange(binding.llDownloadActions, false)
            }
        }

        // Completion swaps in the install/delete group. Any other value restores the download
        // button.
        viewModel.isDownloadComplete.observe(viewLifecycleOwner) { complete ->
            if (complete) {
                // 下载完成 → 显示安装+删除按钮组
                ButtonAnimator.animateStateChange(binding.btnDownload, false)
                ButtonAnimator.animateStateChange(binding.llDownloadActions, true)
            } else {
                ButtonAnimator.animateStateChange(binding.btnDownload, true)
                ButtonAnimator.animateStateChange(binding.llDownloadActions, false)
            }
        }
    }

    /**
     * This runs on every app emission. Content sections are shown or hidden on each call, but the
     * optional info rows (status, source, slug, created, dpi, screens, languages, website, email)
     * are only ever made visible here.
     */
    private fun bindAppDetail(app: AppDetail) {
        val ctx = requireContext()

        // —— 应用头部信息
        binding.tvAppName.text = app.name
        binding.tvAppVersion.text = "v${app.version}"
        // The rating is shown to one decimal, so an average of 4.36 renders as "★ 4.4".
        binding.tvRating.text = "★ %.1f".format(app.avgRating)
        // For example, 12345 downloads render as "1.2w+ 下载" and 2500 as "2.5k+ 下载".
        binding.tvDownloadCount.text = "${formatDownloadCount(app.downloadCount)} 下载"
        binding.tvPackageSize.text = formatFileSize(app.packageSize)

        // —— 兼容性检测
        runCatching { updateCompatibilityWarning(ctx, app) }
            .onFailure { Log.w("AppDetailFrag", "compat check failed", it) }

        // —— 简介
        if (!app.shortDescCompat.isNullOrEmpty()) {
            binding.tvShortDesc.text = app.shortDescCompat
            binding.tvShortDesc.visibility = View.VISIBLE
        } else {
            binding.tvShortDesc.visibility = View.GONE
        }

        // —— 标签行（动态标签：状态/来源/广告/ROOT 等）——
        renderTagRow(app)

        // —— 截图（0 张时隐藏整块）
        val screenshotUrls = app.screenshotUrls
        if (screenshotUrls.isNotEmpty()) {
            binding.llScreenshots.visibility = View.VISIBLE
            screenshotAdapter.submitList(screenshotUrls)
            // The indicator is reset to the first page for the new list rather than keeping the
            // old scroll position.
            updateScreenshotIndicator(0)
        } else {
            binding.llScreenshots.visibility = View.GONE
        }

        // —— 详细描述
        if (!app.descriptionCompat.isNullOrEmpty()) {
            binding.tvDescription.text = app.descriptionCompat
            binding.llDescription.visibility = View.VISIBLE
        } else {
            binding.llDescription.visibility = View.GONE
        }

        if (!app.changelogCompat.isNullOrEmpty()) {
            binding.tvChangelog.text = app.changelogCompat
            binding.llChangelog.visibility = View.VISIBLE
        } else {
            binding.llChangelog.visibility = View.GONE
        }

        // —— 信息行（zone / developer / category）
        binding.tvInfoZone.text = app.zoneName
        binding.tvInfoDeveloper.text = app.developerNameCompat
        // Fallback order: the nested category name, then the raw category id, then "未分类".
        val categoryName = app.category?.name ?: app.categoryId ?: "未分类"
        binding.tvInfoCategory.text = categoryName
        // The click writes the category id into the previous back-stack entry's SavedStateHandle
        // and then navigates up, so that screen can read "selected_category_id". With no id the
        // click does nothing. With no previous entry the value is dropped, but the screen still
        // navigates up.
        binding.rowCategory.setOnClickListener {
            // 设置 selected_category_id 到上一个 entry 的 SavedStateHandle
            val prevEntry = findNavController().previousBackStackEntry
            val handle = prevEntry?.savedStateHandle
            val catId = app.category?.id ?: app.categoryId
            if (catId != null) {
                handle?.set("selected_category_id", catId)
                findNavController().navigateUp()
            }
        }

        // —— 状态 / 来源（动态行显隐）
        if (app.status != null) {
            binding.tvInfoStatus.text = app.statusDisplay
            binding.rowStatus.visibility = View.VISIBLE
        }
        if (app.appSource != null) {
            binding.tvInfoSource.text = app.sourceDisplay
            binding.rowSource.visibility = View.VISIBLE
        }

        // —— Slug
        if (!app.slug.isNullOrEmpty()) {
            binding.tvInfoSlug.text = app.slug
            binding.rowSlug.visibility = View.VISIBLE
        }

        // —— 上架时间
        val createdAtCompat = app.createdAtCompat
        // "未知" is treated like a missing value. substringBefore("T") keeps the text before the
        // first "T", so a date-time string shows only its date part; a string with no "T" is kept
        // whole.
        if (!createdAtCompat.isNullOrEmpty() && createdAtCompat != "未知") {
            binding.tvInfoCreated.text = createdAtCompat.substringBefore("T")
            binding.rowCreated.visibility = View.VISIBLE
        }

        // —— 系统要求
        binding.tvInfoOs.text = app.minOsVersionCompat
        if (!app.dpi.isNullOrEmpty()) {
            binding.tvInfoDpi.text = app.dpi
            binding.rowDpi.visibility = View.VISIBLE
        }
        // —— 适配屏幕
        if (!app.screenSizes.isNullOrEmpty()) {
            binding.tvInfoScreens.text = app.screenSizes.joinToString(", ")
            binding.rowScreens.visibility = View.VISIBLE
        }
        // —— 支持语言
        if (!app.supportedLanguages.isNullOrEmpty()) {
            binding.tvInfoLanguages.text = app.supportedLanguages.joinToString(", ")
            binding.rowLanguages.visibility = View.VISIBLE
        }

        // —— 详细信息
        binding.tvInfoLicense.text = when (app.licenseTypeCompat) {
            "freeware" -> "免费软件"
            "shareware" -> "共享软件"
            "opensource" -> "开源软件"
            "commercial" -> "商业软件"
            else -> app.licenseTypeCompat
        }

        // —— 开发者网站
        if (!app.developerWebsite.isNullOrEmpty()) {
            binding.tvInfoWebsite.text = app.developerWebsite
            binding.tvInfoWebsite.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.accent)
            )
            binding.rowWebsite.visibility = View.VISIBLE
            binding.rowWebsite.setOnClickListener {
                try {
                    val url = app.developerWebsite
                    val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl)))
                } catch (e: Exception) {
                    DialogHelper.toastError(requireContext(), "无法打开链接")
                }
            }
        }

        // —— 邮箱
        if (!app.developerEmail.isNullOrEmpty()) {
            binding.tvInfoEmail.text = app.developerEmail
            binding.rowEmail.visibility = View.VISIBLE
        }

        // —— 最近更新
        val updatedAtCompat = app.updatedAtCompat
        // Unlike the created-at row, this row is always shown and falls back to "未知".
        binding.tvInfoUpdate.text = if (!updatedAtCompat.isNullOrEmpty() && updatedAtCompat != "未知") {
            // 只显示日期部分（取 "T" 之前）
            updatedAtCompat.substringBefore("T")
        } else {
            "未知"
        }

        // —— 权限列表
        val permissions = app.permissionsList
        if (permissions.isNotEmpty()) {
            binding.tvPermissionsCount.text = "共 ${permissions.size} 项权限"
            permissionAdapter.submitList(permissions)
            binding.llPermissions.visibility = View.VISIBLE
        } else {
            binding.llPermissions.visibility = View.GONE
        }

        // —— 版本历史
        val versions = app.versions
        if (versions.isNotEmpty()) {
            versionAdapter.submitList(versions)
            binding.llVersions.visibility = View.VISIBLE
        } else {
            binding.llVersions.visibility = View.GONE
        }

        // —— 应用图标（52dp 降采样）
        val iconSizePx = (52f * density).toInt()
        // Both listener callbacks release the postponed enter transition. Returning false lets
        // Glide still put the result or the error drawable into the view.
        Glide.with(this)
            .load(app.iconUrlCompat)
            .override(iconSizePx, iconSizePx)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .placeholder(android.R.drawable.sym_def_app_icon)
            .error(android.R.drawable.sym_def_app_icon)
            .centerInside()
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?, target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean { runCatching { startPostponedEnterTransition() }; return false }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any, target: Target<Drawable>?,
                    dataSource: DataSource, isFirstResource: Boolean
                ): Boolean { runCatching { startPostponedEnterTransition() }; return false }
            })
            .into(binding.ivAppIcon)

        // —— 应用头部大图（截图第一张，兜底用图标本身）
        val bannerHeight = resources.displayMetrics.widthPixels * 3 / 4
        // The first screenshot is the banner image, and the icon URL is used when there are no
        // screenshots.
        Glide.with(this)
            .load(screenshotUrls.firstOrNull() ?: app.iconUrlCompat)
            .override(resources.displayMetrics.widthPixels, bannerHeight)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .centerCrop()
            .placeholder(R.drawable.bg_card_dark)
            .error(R.drawable.bg_card_dark)
            .into(binding.ivAppBanner)

        // —— 复制链接 / 打开 / 卸载按钮的显隐
        updateSecondaryActions(app)

        // —— 入场动画
        runCatching {
            // Each bind adds the animated views to entranceAnimations again, so onDestroyView can
            // cancel whatever is still running.
            ZHAnimator.fadeIn(binding.ivAppIcon, 300L, 100L, ctx)
            ZHAnimator.slideInFromRight(binding.tvAppName, 100L, ctx)
            ZHAnimator.slideInFromRight(binding.tvAppVersion, 150L, ctx)
            ZHAnimator.slideInFromRight(binding.tvRating, 200L, ctx)
            // 记录需要清理的动画视图
            listOf<View>(binding.ivAppIcon, binding.tvAppName, binding.tvAppVersion, binding.tvRating)
                .forEach { entranceAnimations.add(it) }
        }
    }

    /**
     * 判断"复制下载链接 / 打开应用 / 卸载"三联按钮应该显示什么
     */
    private fun updateSecondaryActions(app: AppDetail) {
        // A package counts as installed when getPackageInfo returns without throwing. Any
        // exception, including the not-found case, counts as not installed.
        val hasUrl = !app.packageUrlCompat.isNullOrEmpty()
        val installed = try {
            requireContext().packageManager.getPackageInfo(app.packageNameCompat, 0)
            true
        } catch (_: Exception) {
            false
        }
        // 复制链接仅在有链接时显示
        ButtonAnimator.animateStateChange(binding.btnCopyLink, hasUrl)
        // 打开/卸载仅在已安装时显示
        ButtonAnimator.animateStateChange(binding.btnOpenApp, installed)
        ButtonAnimator.animateStateChange(binding.btnUninstall, installed)
        // 整个 row 是否渲染 — 任一可见即可见
        val showRow = hasUrl || installed
        // The whole row is hidden only when there is neither a URL nor an installed package;
        // otherwise its visible buttons follow their own flags above.
        ButtonAnimator.animateStateChange(binding.llSecondaryActions, showRow)
    }

    /**
     * 兼容性检测并显示兼容警告条。
     *
     * 警告条动态新建，插入到应用图标所在容器之后。
     */
    private fun updateCompatibilityWarning(ctx: Context, app: AppDetail) {
        // The result is stored before any view work. Even if the header container is not found
        // below, the download click still gates on this result.
        var compat = AppCompatibilityChecker.check(ctx, app)
        // The versionBlocked override below is stored as well as shown in the warning bar, so the
        // download click handler asks for the same confirmation the bar announces.
        if (app.versionBlocked) {
            // versionBlocked forces the SDK level to BLOCK. The bar then shows the same warning
            // that makes the download click ask for confirmation.
            compat = compat.copy(sdk = AppCompatibilityChecker.Level.BLOCK)
        }
        lastCompatResult = compat

        // 插入点：应用图标父容器的上一级容器
        val headerContainer = (binding.ivAppIcon.parent as? ViewGroup)?.parent as? ViewGroup
            ?: run {
                Log.w("AppDetailFrag", "compat: content container not found")
                return
            }

        // The bar is created once per view and reused on later binds. onDestroyView clears it, so
        // a recreated view gets a new one.
        if (compatWarningView == null) {
            compatWarningView = CompatibilityWarningView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    val dp16 = (16f * resources.displayMetrics.density).toInt()
                    val dp8 = (8f * resources.displayMetrics.density).toInt()
                    setMargins(dp16, dp8, dp16, 0)
                }
            }
        }
        val warningView = compatWarningView!!
        // The parent check keeps repeated binds from adding the bar twice. It is inserted right
        // after the icon's parent inside the header container.
        if (warningView.parent == null) {
            // 插入到应用图标父容器之后
            val idx = headerContainer.indexOfChild(binding.ivAppIcon.parent as View)
            headerContainer.addView(warningView, idx + 1)
        }
        warningView.bind(compat)
    }

    /**
     * 把应用的"动态标签"拼出来显示一行
     */
    private fun renderTagRow(app: AppDetail) {
        // Clearing the row first keeps repeated binds from stacking duplicate tags.
        val row = binding.llTags
        row.removeAllViews()

        data class Tag(val text: String, val colorRes: Int)
        val tags = mutableListOf<Tag>()

        // 状态（已发布不显示）
        val status = app.status
        // "published" produces no tag. Other known statuses get a label and colour, and any
        // unknown status is shown as received in grey.
        if (status != null && status != "published") {
            val (label, colorRes) = when (status) {
                "pending" -> "审核中" to android.R.color.holo_orange_dark
                "rejected" -> "已驳回" to android.R.color.holo_red_dark
                "draft" -> "草稿" to android.R.color.darker_gray
                else -> status to android.R.color.darker_gray
            }
            tags.add(Tag(label, colorRes))
        }
        // 来源
        app.appSource?.let { src ->
            val srcColor = when (src as? String) {
                "opensource" -> android.R.color.holo_green_dark
                "third_party" -> android.R.color.holo_purple
                "official" -> android.R.color.holo_blue_dark
                else -> android.R.color.darker_gray
            }
            tags.add(Tag(app.sourceDisplay, srcColor))
        }
        // 广告
        if (app.hasAds) {
            tags.add(Tag("含广告", android.R.color.holo_orange_dark))
        }
        // 需要 ROOT
        if (app.requiresRoot) {
            tags.add(Tag("需要Root", android.R.color.holo_red_dark))
        }
        // 评分数（如果 rating_count > 0）
        if (app.ratingCount > 0) {
            tags.add(Tag("${app.ratingCount}条评价", android.R.color.darker_gray))
        }

        // The scroll container is hidden when no tag applies, so no empty strip is left.
        if (tags.isEmpty()) {
            binding.hsvTags.visibility = View.GONE
            return
        }
        binding.hsvTags.visibility = View.VISIBLE

        val ctx = requireContext()
        // All chips share one set of layout params with an 18 px right gap at density 3.0 (6dp),
        // and each chip is a plain TextView with white 11sp text.
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(0, 0, gap6, 0)
        }
        tags.forEach { tag ->
            row.addView(TextView(ctx).apply {
                text = tag.text
                setTextColor(Color.WHITE)
                textSize = 11f
                setBackgroundColor(ContextCompat.getColor(ctx, tag.colorRes))
                setPadding(padH8, padV3, padH8, padV3)
            }, lp)
        }
    }

    /**
     * 绑定安全扫描报告到 UI
     */
    private fun bindSafetyReport(report: SafetyReportResponse) {
        // The card is revealed when the first report arrives. The numeric score fills both the
        // text and the progress bar.
        binding.llSafetyScore.visibility = View.VISIBLE
        binding.tvSafetyScore.text = report.safetyScore.toString()
        binding.pbSafetyScore.progress = report.safetyScore

        // 评分颜色：≥80绿色, ≥50橙色, <50红色
        val scoreColor = when {
            // Colour thresholds are inclusive at the top of each band: 80 is green, 79 orange, 50
            // orange and 49 red.
            report.safetyScore >= 80 -> ContextCompat.getColor(requireContext(), android.R.color.holo_green_dark)
            report.safetyScore >= 50 -> ContextCompat.getColor(requireContext(), android.R.color.holo_orange_dark)
            else -> ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark)
        }
        // 着色评分文字
        binding.tvSafetyScore.setTextColor(scoreColor)

        // 分析文字
        binding.tvSafetyAnalysis.text = report.analysis

        // 权限数量
        binding.tvSafetyPerms.text = "权限数量: ${report.permissionsCount}"

        // 危险权限提示
        val dangerousCount = report.dangerousPermissions.size
        // The dangerous-permission line appears only when the list is non-empty and shows its
        // count.
        if (dangerousCount > 0) {
            binding.tvSafetyDangerous.text = "敏感权限: $dangerousCount 项"
            binding.tvSafetyDangerous.visibility = View.VISIBLE
        } else {
            binding.tvSafetyDangerous.visibility = View.GONE
        }

        // 安全标签
        binding.llSafetyTags.removeAllViews()
        val ctx = requireContext()
        val tagLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, 0, gap6, 0) }

        // 广告标签
        if (!report.hasAds) {
            binding.llSafetyTags.addView(TextView(ctx).apply {
                text = "无广告"
                textSize = 11f
                setTextColor(Color.WHITE)
                setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.holo_green_dark))
                setPadding(padH8, padV3, padH8, padV3)
            }, tagLp)
        } else {
            binding.llSafetyTags.addView(TextView(ctx).apply {
                text = "含广告"
                textSize = 11f
                setTextColor(Color.WHITE)
                setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.holo_orange_dark))
                setPadding(padH8, padV3, padH8, padV3)
            }, tagLp)
        }

        // 无需ROOT标签
        if (!report.requiresRoot) {
            binding.llSafetyTags.addView(TextView(ctx).apply {
                text = "无需Root"
                textSize = 11f
                setTextColor(Color.WHITE)
                setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.holo_green_dark))
                setPadding(padH8, padV3, padH8, padV3)
            }, tagLp)
        }

        // 入场动画
        ZHAnimator.cardEnter(binding.llSafetyScore, 0L, ctx)
    }

    /**
     * 绑定下载统计到 UI
     */
    private fun bindDownloadStats(stats: DownloadStatsResponse) {
        // The stats card is revealed when the first stats arrive. The period total is shown raw,
        // while the all-time count goes through the w/k formatter.
        binding.llDownloadStats.visibility = View.VISIBLE

        // 统计数字
        binding.tvStatsPeriod.text = stats.totalInPeriod.toString()
        binding.tvStatsAllTime.text = formatDownloadCount(stats.allTime)

        // 峰值
        val peak = stats.peakDay
        // Without a peak day, both the count and the date show "-".
        if (peak != null) {
            binding.tvStatsPeak.text = peak.count.toString()
            binding.tvStatsPeakDate.text = "峰值日期: ${peak.date}"
        } else {
            binding.tvStatsPeak.text = "-"
            binding.tvStatsPeakDate.text = "峰值日期: -"
        }

        // 趋势图表：用简单的 View 条形图
        binding.llStatsTrend.removeAllViews()
        val ctx = requireContext()
        val trends = stats.dailyTrend
        if (trends.isNotEmpty()) {
            // The maximum is forced to at least 1, so a trend of all-zero counts does not divide
            // by zero. Each bar has layout weight 1, so the bars share the width equally.
            val max = trends.maxOf { it.count }.coerceAtLeast(1)
            val maxBarHeightPx = (40f * density).toInt()  // 高度缩放基准
            val barLp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(1, 0, 1, 0)
            }
            trends.forEach { daily ->
                val bar = View(ctx).apply {
                    setBackgroundColor(ContextCompat.getColor(ctx, R.color.accent))
                    alpha = 0.6f
                }
                // Bar height is count divided by max, times the 40dp base, with a floor of 2 px.
                // With max 200, count 50 and density 2.0, that gives 50/200 × 80 = 20 px.
                val barHeight = (daily.count.toFloat() / max * maxBarHeightPx).toInt().coerceAtLeast(2)
                // 用顶部外边距把条形压到底部
                val lp = LinearLayout.LayoutParams(barLp).apply {
                    // The top margin is the base height minus the bar height, 60 px in that
                    // example. This bottom-aligns the bars inside the row.
                    setMargins(1, maxBarHeightPx - barHeight, 1, 0)
                }
                binding.llStatsTrend.addView(bar, lp)
            }
        }

        // 入场动画
        ZHAnimator.cardEnter(binding.llDownloadStats, 100L, ctx)
    }

    /**
     * 格式化文件大小
     */
    private fun formatFileSize(size: Long): String {
        // Zero or a negative size shows "未知大小". The unit index is the integer part of log base
        // 1024 of the size, capped at TB. 1536 gives index 1 and "1.5 KB", and 1023 gives index 0
        // and "1023.0 B".
        if (size <= 0) return "未知大小"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val fileSize = size.toDouble()
        val unitIndex = (log10(fileSize) / log10(1024.0)).toInt().coerceAtMost(4)
        return "%.1f %s".format(fileSize / 1024.0.pow(unitIndex), units[unitIndex])
    }

    /**
     * 格式化下载次数
     */
    private fun formatDownloadCount(count: Int): String {
        // The thresholds are checked from largest to smallest. 12345 gives "1.2w+", 1500 gives
        // "1.5k+" and 999 gives "999". Rounding can carry over: 99999 gives "10.0w+".
        return when {
            count >= 10000 -> "%.1fw+".format(count / 10000.0)
            count >= 1000 -> "%.1fk+".format(count / 1000.0)
            else -> count.toString()
        }
    }

    // ────────────────────────────────────────
    // 工具方法：截图页码指示器更新
    // ────────────────────────────────────────

    /**
     * 更新截图页码指示器「1/5」
     */
    private fun updateScreenshotIndicator(position: Int) {
        // The indicator is one-based against the adapter's current item count; position 2 of 5
        // shows "3/5". With no items it is hidden.
        val count = screenshotAdapter.itemCount
        if (count > 0) {
            binding.tvScreenshotIndicator.text = "${position + 1}/$count"
            binding.tvScreenshotIndicator.visibility = View.VISIBLE
        } else {
            binding.tvScreenshotIndicator.visibility = View.GONE
        }
    }

    // ────────────────────────────────────────
    // 安装逻辑（触觉反馈）
    // ────────────────────────────────────────

    /**
     * 启动安装流程（带触觉反馈）
     */
    private fun installApp() {
        Log.d("AppDetailFrag", "installApp: 点击了安装按钮")
        // 安装按钮触觉反馈
        runCatching {
            binding.btnInstall.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }

        // The file is found through the last file name the view model recorded. A missing or
        // zero-length file resets the screen to the download state and clears the view model's
        // download flags.
        val file = downloadManager.getDownloadedFile(viewModel.getLastFileName())
        if (file == null || !file.exists() || file.length() == 0L) {
            Log.w("AppDetailFrag", "installApp: 文件不存在或为空")
            DialogHelper.toastWarn(requireContext(), "安装包不存在，请重新下载")
            ButtonAnimator.animateStateChange(binding.btnDownload, true)
            ButtonAnimator.animateStateChange(binding.llDownloadActions, false)
            viewModel.resetDownloadState()
            return
        }

        // With the Shizuku preference on, no chooser is shown, and when Shizuku is not ready the
        // Root install is used instead.
        if (ZHSettings.preferShizuku) {
            // 用户显式偏好 Shizuku → 跳过选择框
            if (InstallHelper.isShizukuReady()) performShizukuInstall(file) else performRootInstall(file)
            return
        }

        // 弹出安装方式选择对话框
        val options = arrayOf(
            "标准安装 (推荐)",
            "Root 安装 (需要 Root)",
            "Shizuku 安装 (需启动服务)",
            if (AdbConnectionManager.state.value.isConnected) "ADB 安装 (已连接)"
            else "ADB 安装 (未连接)"
        )
        val builder = AlertDialog.Builder(requireContext(), R.style.Theme_zhshop_Dialog)
        builder.setTitle("请选择安装方式")
        // The performAdbInstall call in this mapping checks the connection again, so choosing ADB
        // while disconnected only shows an error.
        builder.setItems(options) { dialog, which ->
            when (which) {
                0 -> performStandardInstall(file)
                1 -> performRootInstall(file)
                2 -> performShizukuInstall(file)
                3 -> performAdbInstall(file)
            }
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Shizuku 系统级安装
     */
    private fun performShizukuInstall(file: File) {
        // The readiness check runs again here because this method is reached from the chooser
        // without any prior check.
        if (!InstallHelper.isShizukuReady()) {
            DialogHelper.toastError(requireContext(), "Shizuku 未运行或未授权")
            return
        }
        DialogHelper.toastInfo(requireContext(), "正在通过 Shizuku 安装...")
        InstallHelper.install(requireContext(), file, InstallHelper.InstallMode.SHIZUKU)
    }

    /**
     * 标准安装
     */
    private fun performStandardInstall(file: File) {
        // Without the unknown-sources permission, the standard install sends the user to the grant
        // screen instead of installing. The user has to tap install again after granting it.
        if (!hasInstallPermission()) {
            DialogHelper.toastWarn(requireContext(), "请先授予安装未知应用的权限")
            openInstallPermissionSettings()
            return
        }
        InstallHelper.install(requireContext(), file, InstallHelper.InstallMode.STANDARD)
    }

    /**
     * Root 模式安装
     */
    private fun performRootInstall(file: File) {
        DialogHelper.toastInfo(requireContext(), "正在尝试 Root 安装...")
        InstallHelper.install(requireContext(), file, InstallHelper.InstallMode.ROOT)
    }

    /**
     * ADB 安装
     */
    private fun performAdbInstall(file: File) {
        if (!AdbConnectionManager.state.value.isConnected) {
            DialogHelper.toastError(requireContext(), "ADB 未连接，请先在 ADB 页面连接设备")
            return
        }
        DialogHelper.toastInfo(requireContext(), "正在通过 ADB 安装...")
        InstallHelper.install(requireContext(), file, InstallHelper.InstallMode.ADB)
    }

    /**
     * 检查是否有安装未知应用权限
     */
    private fun hasInstallPermission(): Boolean {
        // On O and later the per-app unknown-sources grant is queried, and an exception counts as
        // granted. Below O this always returns true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { requireContext().packageManager.canRequestPackageInstalls() } catch (e: Exception) { true }
        } else { true }
    }

    /**
     * 打开安装未知应用权限授权页面
     */
    private fun openInstallPermissionSettings() {
        // On O and later this opens the unknown-sources page for this app's own package. Older
        // versions open the general security settings.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${requireContext().packageName}")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                startActivity(intent)
            } else {
                startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        } catch (e: Exception) {
            Log.e("AppDetailFrag", "openInstallPermissionSettings 失败", e)
            DialogHelper.toastError(requireContext(), "打不开授权页：${e.message}")
        }
    }

    // ────────────────────────────────────────
    // 删除安装包
    // ────────────────────────────────────────

    /**
     * 删除已下载的安装包
     */
    private fun deleteDownloadedFile() {
        // Both branches end the same way: the install/delete group is hidden, the download button
        // returns and the view model state is reset. A failed delete still resets the screen after
        // its warning.
        val file = downloadManager.getDownloadedFile(viewModel.getLastFileName())
        if (file != null && file.exists()) {
            val deleted = file.delete()
            if (deleted) {
                DialogHelper.toastSuccess(requireContext(), "安装包已清理，文件柜整整齐齐")
            } else {
                DialogHelper.toastWarn(requireContext(), "清理失败，可能正在被其他程序占用")
            }
            // 恢复为「下载」按钮
            ButtonAnimator.animateStateChange(binding.llDownloadActions, false)
            ButtonAnimator.animateStateChange(binding.btnDownload, true)
            viewModel.resetDownloadState()
        } else {
            DialogHelper.toastWarn(requireContext(), "咦？安装包不见了：${file?.name ?: "未知"}")
            // 恢复为「下载」按钮
            ButtonAnimator.animateStateChange(binding.llDownloadActions, false)
            ButtonAnimator.animateStateChange(binding.btnDownload, true)
            viewModel.resetDownloadState()
        }
    }

    // ────────────────────────────────────────
    // 生命周期管理（内存泄漏防护）
    // ────────────────────────────────────────

    // 回到页面时刷新本地安装状态相关按钮
    override fun onResume() {
        // Returning from the system uninstaller or another app refreshes the open, uninstall and
        // copy buttons for the current package.
        super.onResume()
        viewModel.app.value?.let { updateSecondaryActions(it) }
    }

    /**
     * Cleanup runs in order: cancel the animations, clear the Glide targets, detach the scroll
     * listener and adapters, drop the compat bar and result, and only then null the binding. Every
     * earlier step reads the binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // 1. 取消所有入场动画
        entranceAnimations.forEach { view ->
            view.animate().cancel()
            view.clearAnimation()
        }
        entranceAnimations.clear()

        // 2. 清理 Glide 加载（防止已销毁 View 接收回调）
        runCatching {
            Glide.with(this).clear(binding.ivAppIcon)
            Glide.with(this).clear(binding.ivAppBanner)
        }

        // 3. 清理 RecyclerView 监听器和适配器
        binding.rvScreenshots.clearOnScrollListeners()
        // Setting each adapter to null makes the RecyclerViews release their item views before the
        // binding goes away.
        binding.rvReviews.adapter = null
        binding.rvScreenshots.adapter = null
        binding.rvPermissions.adapter = null
        binding.rvVersions.adapter = null

        // 4. 释放兼容警告视图 + 上次检测结果
        compatWarningView = null
        lastCompatResult = null

        // 5. 清空绑定
        _binding = null
    }
}
