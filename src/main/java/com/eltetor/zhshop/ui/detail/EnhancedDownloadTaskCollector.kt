/*
 * Watches download task list emissions for one task id and copies that task's status into the
 * detail fragment's view model.
 */
package com.eltetor.zhshop.ui.detail

import kotlinx.coroutines.flow.FlowCollector

/* 收集下载任务列表，按对应任务的状态更新 UI 状态 */
internal class EnhancedDownloadTaskCollector(
    private val fragment: AppDetailFragment,
    private val taskId: String
) : FlowCollector<List<com.eltetor.zhshop.data.model.DownloadTaskEntity>> {
    override suspend fun emit(value: List<com.eltetor.zhshop.data.model.DownloadTaskEntity>) {
        // Emissions that do not contain this task are ignored, and only the first entry with a
        // matching id is used.
        val task = value.firstOrNull { it.id == taskId } ?: return
        // Statuses other than the three below leave the view model unchanged.
        when (task.status) {
            com.eltetor.zhshop.data.model.DownloadStatus.DOWNLOADING -> {
                fragment.viewModel.setDownloading(true)
                fragment.viewModel.setDownloadProgress(task.progress)
            }
            com.eltetor.zhshop.data.model.DownloadStatus.COMPLETED -> {
                fragment.viewModel.setDownloading(false)
                fragment.viewModel.setDownloadComplete(true)
                fragment.viewModel.setLastFileName(task.fileName)
            }
            com.eltetor.zhshop.data.model.DownloadStatus.FAILED -> {
                fragment.viewModel.setDownloading(false)
                fragment.viewModel.setDownloadComplete(false)
            }
            else -> {}
        }
    }
}
