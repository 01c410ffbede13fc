/*
 * Handles the broadcast sent by the install action on a download-complete notification. It reads
 * the file name and app name from the intent. It stops with a toast when the ADB connection is
 * down or no matching file can be found. Otherwise it installs the APK through
 * AdbConnectionManager on an IO coroutine and reports the result with a toast on the main thread.
 * findDownloadedFile resolves the file first from the download task list and then from the app's
 * downloads directory.
 */
package com.eltetor.zhshop.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.Toast
import com.eltetor.zhshop.util.adb.AdbConnectionManager
import com.eltetor.zhshop.util.download.DownloadTaskManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * ADB 安装广播接收器
 *
 * 监听下载通知上的「ADB 安装」按钮点击广播，
 * 通过 ADB 自动安装所选应用。
 */
class AdbInstallReceiver : BroadcastReceiver() {

    companion object {
        /**
         * The action and extra keys are shared with BackgroundDownloadService, which uses them to
         * build the install intent.
         */
        const val ACTION_ADB_INSTALL = "com.eltetor.zhshop.ACTION_ADB_INSTALL"
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_APP_NAME = "app_name"
    }

    /**
     * SupervisorJob keeps one failed install from cancelling the scope for later broadcasts, and
     * the IO dispatcher suits the blocking install call.
     */
    private val scope = CoroutineScope(SupervisorJob() +
        Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra(EXTRA_TASK_ID) ?: return
        // A missing task id or file name ends handling silently. A missing app name falls back to
        // a generic label that is only used in toasts.
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME) ?: return
        val appName = intent.getStringExtra(EXTRA_APP_NAME) ?: "应用"

        // 检查 ADB 连接状态
        val connState = AdbConnectionManager.state.value
        if (!connState.isConnected) {
            Toast.makeText(
                context,
                "ADB 未连接，无法安装",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // 查找下载文件
        val downloadedFile = findDownloadedFile(context, fileName)

        if (downloadedFile == null || !downloadedFile.exists()) {
            Toast.makeText(
                context,
                "安装包不存在，请重新下载",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        Toast.makeText(
            context,
            "正在通过 ADB 安装 $appName...",
            Toast.LENGTH_SHORT
        ).show()

        scope.launch {
            val error = AdbConnectionManager.installApk(context, downloadedFile)

            // Toasts are shown on the main thread, so the result is handed back from the IO
            // coroutine.
            CoroutineScope(Dispatchers.Main).launch {
                if (error == null) {
                    Toast.makeText(context, "$appName 安装成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(
                        context,
                        "ADB 安装失败: $error",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun findDownloadedFile(context: Context, fileName: String): File? {
        // 从 DownloadTaskManager 的下载任务中查找
        val tasks = DownloadTaskManager.tasks.value
        // Tasks are matched by file name only, and the first match wins. If that task's output
        // file is gone, the lookup falls through to the directory search.
        val task = tasks.firstOrNull { it.fileName == fileName }
        if (task != null) {
            val file = DownloadTaskManager.getOutputFile(task)
            if (file.exists()) return file
        }

        // 在下载目录搜索
        val downloadDir = context.getExternalFilesDir(
            Environment.DIRECTORY_DOWNLOADS
        ) ?: context.filesDir
        // downloadDir is the internal filesDir when getExternalFilesDir returns null, for example
        // when shared storage is unavailable.
        val directFile = File(downloadDir, fileName)
        if (directFile.exists()) return directFile

        return null
    }
}
