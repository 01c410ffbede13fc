/*
 * Shows one list that merges two download sources: tasks from DownloadTaskManager and records read
 * from AppDownloadManager. Two feeders rebuild the whole list through refreshList. One collects
 * the task flow while the view is at least STARTED. The other is a one-second polling loop that
 * rereads the legacy records alongside the latest task snapshot. Taps go through handleAction by
 * item kind to pause, resume, retry, install or delete. A long press on a task-manager item opens
 * a menu built from parallel option and action lists. The view binding and the polling job exist
 * only between onCreateView and onDestroyView.
 */
package com.eltetor.zhshop.ui.download

import android.app.DownloadManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.DownloadStatus
import com.eltetor.zhshop.data.model.DownloadTaskEntity
import com.eltetor.zhshop.databinding.FragmentDownloadManagementBinding
import com.eltetor.zhshop.databinding.ItemDownloadTaskBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.ZHDialog
import com.eltetor.zhshop.util.AppDownloadManager
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.InstallHelper
import com.eltetor.zhshop.util.SystemBarInsets
import com.eltetor.zhshop.util.download.ApksInstaller
import com.eltetor.zhshop.util.download.DownloadTaskManager
import com.eltetor.zhshop.util.formatFileSizeSafe
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DownloadManagementFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter below throws if it is
     * read outside that window, for example from a callback that fires after the view is gone.
     */
    private var _binding: FragmentDownloadManagementBinding? = null
    private val binding get() = _binding!!
    /**
     * Created in onViewCreated, before either feeder starts, because refreshList reads it on every
     * refresh.
     */
    private lateinit var downloadManager: AppDownloadManager
    private lateinit var adapter: DownloadAdapter
    /**
     * Kept so onDestroyView can cancel the polling loop explicitly.
     */
    private var legacyRefreshJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDownloadManagementBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        downloadManager = AppDownloadManager(requireContext())

        setupToolbar()
        // Must run before the two feeders, since refreshList calls adapter.submitList and adapter
        // is lateinit.
        setupRecyclerView()
        ZHAnimator.cascade(binding.root, requireContext())
        observeEnhancedTasks()
        startLegacyRefreshing()
    }

    private fun setupToolbar() {
        binding.btnBack.setOnClickListener { findNavController().navigateUp() }
        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)
        binding.btnClearAll.setOnClickListener {
            // The total counts both sources; for example, 3 task-manager tasks plus 2 legacy
            // records gives 5 in the confirm message.
            val enhancedCount = DownloadTaskManager.tasks.value.size
            val legacyCount = downloadManager.getAllDownloads().size
            val totalCount = enhancedCount + legacyCount
            if (totalCount == 0) {
                DialogHelper.toastInfo(requireContext(), "没有下载任务")
                return@setOnClickListener
            }
            // On confirm, legacy records are removed first, then completed tasks are cleared and
            // every remaining non-completed task is cancelled; the success toast reports only the
            // legacy count returned by removeAllDownloads.
            ZHDialog.showConfirm(
                requireActivity(),
                title = "确认删除",
                message = "确定要删除全部 $totalCount 个下载任务吗？",
                confirmText = "删除",
                onConfirm = {
                    val legacyDeleted = downloadManager.removeAllDownloads()
                    DownloadTaskManager.clearCompleted()
                    DownloadTaskManager.tasks.value
                        .filter { it.status != DownloadStatus.COMPLETED }
                        .forEach { DownloadTaskManager.cancel(it.id) }
                    DialogHelper.toastSuccess(requireContext(), "已删除 $legacyDeleted 个旧任务")
                }
            )
        }
    }

    private fun setupRecyclerView() {
        adapter = DownloadAdapter(
            onAction = { item -> handleAction(item) },
            onLongPress = { item -> showItemMenu(item) }
        )
        binding.rvDownloads.layoutManager = LinearLayoutManager(requireContext())
        binding.rvDownloads.adapter = adapter
    }

    private fun observeEnhancedTasks() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns, so
            // the list is not rebuilt from the flow while the screen is in the background.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                DownloadTaskManager.tasks.collect { tasks ->
                    refreshList(tasks)
                }
            }
        }
    }

    private fun startLegacyRefreshing() {
        // Unlike the collector, this loop is not tied to STARTED and keeps polling until cancelled
        // or until the view lifecycle scope ends. Legacy records have no flow of their own, so
        // polling is how their progress shows up.
        legacyRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                // Passes the current task snapshot so each poll shows the latest task-manager
                // state next to fresh legacy rows.
                refreshList(DownloadTaskManager.tasks.value)
                delay(1000)
            }
        }
    }

    /**
     * Task-manager items always come before legacy items. For example, 2 tasks and 1 legacy record
     * give 3 rows and hide the empty text, while two empty sources show it.
     */
    fun refreshList(enhanced: List<DownloadTaskEntity>) {
        val legacy = downloadManager.getAllDownloads().map { DownloadItem.Legacy(it) }
        val enhancedItems = enhanced.map { DownloadItem.Enhanced(it) }
        val items = enhancedItems + legacy

        adapter.submitList(items)
        binding.tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun handleAction(item: DownloadItem) {
        when (item) {
            is DownloadItem.Enhanced -> handleEnhancedAction(item.task)
            is DownloadItem.Legacy -> handleLegacyAction(item.task)
        }
    }

    private fun handleEnhancedAction(task: DownloadTaskEntity) {
        // The branches match Enhanced.actionText, so a tap does what the button says. A cancelled
        // task is cancelled again, which is how its delete button removes it.
        when (task.status) {
            DownloadStatus.DOWNLOADING, DownloadStatus.WAITING -> {
                DownloadTaskManager.pause(task.id)
                DialogHelper.toastInfo(requireContext(), getString(R.string.download_paused))
            }
            DownloadStatus.PAUSED -> {
                DownloadTaskManager.resume(task.id)
                DialogHelper.toastInfo(requireContext(), getString(R.string.download_resumed))
            }
            DownloadStatus.FAILED -> {
                DownloadTaskManager.retry(task.id)
            }
            DownloadStatus.COMPLETED -> {
                installEnhancedTask(task)
            }
            DownloadStatus.CANCELED -> {
                DownloadTaskManager.cancel(task.id)
            }
        }
    }

    /**
     * Only a successful download leads to installation; every other status removes the record,
     * matching the label from Legacy.actionText. A successful record with a null localUri does
     * nothing.
     */
    private fun handleLegacyAction(task: AppDownloadManager.DownloadTask) {
        if (task.status == DownloadManager.STATUS_SUCCESSFUL) {
            task.localUri?.let { uri ->
                val file = File(Uri.parse(uri).path!!)
                if (file.exists()) showInstallDialog(file)
                else DialogHelper.toastError(requireContext(), "安装包不存在")
            }
        } else {
            downloadManager.removeDownload(task.id)
        }
    }

    /**
     * A missing output file stops here with an error toast. Packages for which task.isApks() is
     * true go to ApksInstaller, whose non-null return is shown as an error message. All other
     * files go to the install-mode dialog.
     */
    private fun installEnhancedTask(task: DownloadTaskEntity) {
        val file = DownloadTaskManager.getOutputFile(task)
        if (!file.exists()) {
            DialogHelper.toastError(requireContext(), "安装包不存在")
            return
        }
        if (task.isApks()) {
            val install = ApksInstaller.install(requireContext(), file)
            if (install != null) {
                DialogHelper.toastError(requireContext(), install)
            } else {
                DialogHelper.toastInfo(requireContext(), getString(R.string.apks_installing))
            }
        } else {
            showInstallDialog(file)
        }
    }

    private fun showInstallDialog(file: File) {
        // The index of each label must match the when mapping below; indexes 0 to 3 pick a mode,
        // and any other index falls back to STANDARD.
        val modes = listOf("标准安装", "Root 安装", "Shizuku 安装", "ADB 安装")
        ZHDialog.showSingleChoice(requireActivity(), "选择安装方式", modes.toTypedArray(), onSelect = { index ->
            val installMode = when (index) {
                0 -> InstallHelper.InstallMode.STANDARD
                1 -> InstallHelper.InstallMode.ROOT
                2 -> InstallHelper.InstallMode.SHIZUKU
                3 -> InstallHelper.InstallMode.ADB
                else -> InstallHelper.InstallMode.STANDARD
            }
            InstallHelper.install(requireContext(), file, installMode)
        })
    }

    private fun showItemMenu(item: DownloadItem) {
        // Legacy rows get no menu, but their long click is still consumed by the row listener.
        if (item !is DownloadItem.Enhanced) return
        val task = item.task
        // options and actions are parallel lists; the dialog index picks actions[index], so each
        // option must be added together with its action. For example, a PAUSED task gives resume
        // at index 0 and delete at index 1, while a CANCELED task offers only delete.
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        when (task.status) {
            DownloadStatus.DOWNLOADING, DownloadStatus.WAITING -> {
                options.add("暂停")
                actions.add { DownloadTaskManager.pause(task.id) }
            }
            DownloadStatus.PAUSED -> {
                options.add("恢复")
                actions.add { DownloadTaskManager.resume(task.id) }
            }
            DownloadStatus.FAILED -> {
                options.add("重试")
                actions.add { DownloadTaskManager.retry(task.id) }
            }
            DownloadStatus.COMPLETED -> {
                options.add("安装")
                actions.add { installEnhancedTask(task) }
            }
            DownloadStatus.CANCELED -> {}
        }
        options.add("删除任务")
        actions.add { DownloadTaskManager.cancel(task.id) }

        ZHDialog.showSingleChoice(requireActivity(), task.appName, options.toTypedArray(), onSelect = { index ->
            actions[index]()
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The loop is cancelled before the binding is cleared, so no poll runs against a null
        // binding afterwards.
        legacyRefreshJob?.cancel()
        _binding = null
    }

    /**
     * A common view of both sources for the adapter. Every property is a getter over the wrapped
     * task, so it reflects that task's fields at the moment the row is bound.
     */
    sealed class DownloadItem {
        abstract val id: String
        abstract val displayName: String
        abstract val progress: Int
        abstract val downloadedBytes: Long
        abstract val totalBytes: Long
        abstract val statusText: String
        abstract val actionText: String

        data class Legacy(val task: AppDownloadManager.DownloadTask) : DownloadItem() {
            override val id: String get() = task.id.toString()
            /**
             * For example, a title of "zhshop_Foo.apk" is shown as "Foo".
             */
            override val displayName: String get() = task.title.removePrefix("zhshop_").removeSuffix(".apk")
            override val progress: Int get() = task.progress
            /**
             * The record's byte counts are widened to Long to match the task-manager items.
             */
            override val downloadedBytes: Long get() = task.bytesDownloaded.toLong()
            override val totalBytes: Long get() = task.bytesTotal.toLong()
            override val statusText: String get() = when (task.status) {
                DownloadManager.STATUS_PAUSED -> "已暂停"
                DownloadManager.STATUS_PENDING -> "等待中..."
                DownloadManager.STATUS_RUNNING -> "正在下载... ${task.progress}%"
                DownloadManager.STATUS_SUCCESSFUL -> "✅ 下载完成"
                DownloadManager.STATUS_FAILED -> "❌ 下载失败"
                else -> "未知状态"
            }
            override val actionText: String get() = if (task.status == DownloadManager.STATUS_SUCCESSFUL) "安装" else "删除"
        }

        data class Enhanced(val task: DownloadTaskEntity) : DownloadItem() {
            override val id: String get() = task.id
            override val displayName: String get() = task.appName
            override val progress: Int get() = task.progress
            override val downloadedBytes: Long get() = task.downloadedBytes
            override val totalBytes: Long get() = task.totalBytes
            override val statusText: String get() = when (task.status) {
                DownloadStatus.WAITING -> "等待中..."
                DownloadStatus.DOWNLOADING -> "正在下载... ${task.progress}%"
                DownloadStatus.PAUSED -> "已暂停"
                DownloadStatus.COMPLETED -> "✅ 下载完成"
                // When errorMessage is null, the text ends right after the colon.
                DownloadStatus.FAILED -> "❌ 下载失败：${task.errorMessage ?: ""}"
                DownloadStatus.CANCELED -> "已取消"
            }
            /**
             * These labels must stay in step with handleEnhancedAction, which performs the
             * matching action for each status.
             */
            override val actionText: String get() = when (task.status) {
                DownloadStatus.WAITING, DownloadStatus.DOWNLOADING -> "暂停"
                DownloadStatus.PAUSED -> "恢复"
                DownloadStatus.FAILED -> "重试"
                DownloadStatus.COMPLETED -> "安装"
                DownloadStatus.CANCELED -> "删除"
            }
        }
    }

    inner class DownloadAdapter(
        private val onAction: (DownloadItem) -> Unit,
        private val onLongPress: (DownloadItem) -> Unit
    ) : RecyclerView.Adapter<DownloadAdapter.ViewHolder>() {

        private var list: List<DownloadItem> = emptyList()

        /**
         * The whole list is replaced and every row is rebound on each call. Because the polling
         * loop calls this at least once per second, a change to any row redraws all rows.
         */
        fun submitList(newList: List<DownloadItem>) {
            list = newList
            notifyDataSetChanged()
        }

        inner class ViewHolder(private val binding: ItemDownloadTaskBinding)
            : RecyclerView.ViewHolder(binding.root) {

            fun bind(item: DownloadItem) {
                binding.tvName.text = item.displayName
                // When totalBytes is zero or negative, a placeholder replaces the sizes. Otherwise
                // the row shows downloaded / total · percent, with sizes formatted by
                // formatFileSizeSafe and the percent taken from item.progress.
                binding.tvInfo.text = if (item.totalBytes > 0)
                    "%s / %s · %d%%".format(
                        Locale.getDefault(),
                        formatFileSizeSafe(item.downloadedBytes),
                        formatFileSizeSafe(item.totalBytes),
                        item.progress
                    )
                else "计算中..."
                binding.pbDownload.progress = item.progress
                binding.tvStatus.text = item.statusText
                binding.btnAction.setButtonText(item.actionText)
                // The listeners capture the item bound at this moment; the frequent full rebinds
                // keep that captured item current.
                binding.btnAction.setOnZHClick { onAction(item) }
                binding.root.setOnLongClickListener {
                    onLongPress(item)
                    // Returning true consumes the long click so no further click handling runs.
                    true
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                ItemDownloadTaskBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(list[position])
        }

        override fun getItemCount(): Int = list.size
    }
}
