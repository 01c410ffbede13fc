/*
 * Installs an APK through one of four routes (the system installer screen, a root shell, a
 * Shizuku-spawned shell, or the ADB connection) and reports each attempt as InstallEvent values on
 * a shared flow. install() emits INSTALLING, then dispatches on the mode, and every route reports
 * through one callback that becomes a SUCCESS or FAILED event. The root and Shizuku routes run pm
 * install on a new thread, ADB runs on an IO coroutine, and the standard route runs on the
 * caller's thread, so result events can come from any of these. With no replay, only collectors
 * already subscribed when install runs see its events.
 */
package com.eltetor.zhshop.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.eltetor.zhshop.util.adb.AdbConnectionManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import rikka.shizuku.Shizuku

/**
 * 安装辅助类
 * 支持标准安装、Root 静默安装、Shizuku 安装、ADB 安装
 */
object InstallHelper {

    enum class InstallMode {
        STANDARD,   // 标准系统安装界面
        ROOT,       // Root 静默安装
        SHIZUKU,     // Shizuku 静默安装
        ADB           // ADB 无线静默安装
    }

    /**
     * message is null for INSTALLING and SUCCESS events; on FAILED it carries the error text,
     * which can itself be null when an exception has no message.
     */
    data class InstallEvent(
        val file: File,
        val status: InstallStatus,
        val mode: InstallMode,
        val message: String? = null,
        val progress: Int = 0
    )

    enum class InstallStatus {
        IDLE,
        INSTALLING,
        SUCCESS,
        FAILED
    }

    /**
     * With no subscribers, tryEmit succeeds and the event is lost. With subscribers, up to ten
     * events can wait for slow collectors; past that, tryEmit returns false instead of suspending,
     * and that event is dropped.
     */
    private val _installEvents = MutableSharedFlow<InstallEvent>(replay = 0, extraBufferCapacity = 10)
    val installEvents: SharedFlow<InstallEvent> = _installEvents.asSharedFlow()

    /**
     * 检查 Shizuku 是否可用
     */
    fun isShizukuReady(): Boolean {
        // Both conditions must hold: the binder answers and the permission is granted. Any
        // exception from either call is treated as not ready.
        return try {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == android.content.pm.PackageManager.PERMISSION_GRANTED
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 按指定的安装方式安装 APK
     */
    fun install(context: Context, file: File, mode: InstallMode = InstallMode.STANDARD) {
        // The lambda captures this call's file and mode, so the result event always names the same
        // file and mode as the INSTALLING event emitted below.
        val eventCallback: (Boolean, String?) -> Unit = { success, message ->
            _installEvents.tryEmit(
                InstallEvent(
                    file = file,
                    status = if (success) InstallStatus.SUCCESS else InstallStatus.FAILED,
                    mode = mode,
                    message = message
                )
            )
        }

        // Emitted before dispatch, so collectors see INSTALLING ahead of the result even when a
        // route fails synchronously, as the Shizuku and ADB readiness checks do.
        _installEvents.tryEmit(
            InstallEvent(
                file = file,
                status = InstallStatus.INSTALLING,
                mode = mode
            )
        )

        when (mode) {
            InstallMode.STANDARD -> installStandard(context, file, eventCallback)
            InstallMode.ROOT -> installRoot(file, eventCallback)
            InstallMode.SHIZUKU -> installShizuku(context, file, eventCallback)
            InstallMode.ADB -> installAdb(context, file, eventCallback)
        }
    }

    private fun installShizuku(context: Context, file: File, onResult: (Boolean, String?) -> Unit) {
        if (!isShizukuReady()) {
            onResult(false, "Shizuku 未就绪或未授权")
            return
        }

        Thread {
            try {
                // -r replaces an already installed package. On API 33 and above, --user 0 targets
                // user 0. The path is quoted so that sh -c keeps a path containing spaces as one
                // argument.
                val pkgCmd = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    "pm install -r --user 0 \"${file.absolutePath}\""
                } else {
                    "pm install -r \"${file.absolutePath}\""
                }
                
                // newProcess 不是公开 API，通过反射调用
                val process = Shizuku::class.java.getDeclaredMethod("newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java).apply {
                    // The method is looked up by its three-parameter signature and invoked
                    // statically with a null receiver, no environment and no working directory. If
                    // the lookup fails, the exception lands in the catch below as a FAILED event.
                    isAccessible = true
                }.invoke(null, arrayOf("sh", "-c", pkgCmd), null, null) as Process
                
                val exitCode = process.waitFor()
                if (exitCode == 0) {
                    onResult(true, null)
                } else {
                    // stderr is read only after the process has exited. If reading it throws, the
                    // message falls back to the exit code text.
                    val er = try {
                        process.errorStream.bufferedReader().readText()
                    } catch (e: Exception) {
                        "Exit Code: $exitCode"
                    }
                    onResult(false, "Shizuku 安装失败 ($exitCode): $er")
                }
            } catch (e: Exception) {
                onResult(false, "Shizuku 安装异常: ${e.localizedMessage}")
            }
        }.start()
    }

    /**
     * SupervisorJob keeps one failing install coroutine from cancelling the scope, so later ADB
     * installs can still launch on it.
     */
    private val adbScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun installStandard(context: Context, file: File, onResult: (Boolean, String?) -> Unit) {
        try {
            // From API 24 a FileProvider content URI with the authority packageName.fileprovider
            // is used. getUriForFile throws when the file is outside the provider's configured
            // paths, and the catch reports that as FAILED.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
            } else {
                Uri.fromFile(file)
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is required
                // when context is not an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // 标准安装由于是透明跳转系统界面，此处结果只表示启动状态
            onResult(true, null)
        } catch (e: Exception) {
            onResult(false, e.localizedMessage)
        }
    }

    private fun installAdb(context: Context, file: File, onResult: (Boolean, String?) -> Unit) {
        // The connection state is read once, synchronously. Only a connected state proceeds to
        // launch the install.
        val adbState = AdbConnectionManager.state.value
        if (!adbState.isConnected) {
            onResult(false, "ADB 未连接，无法安装")
            return
        }

        adbScope.launch {
            // A null return counts as success, and any non-null string becomes the FAILED message.
            val errorMessage = AdbConnectionManager.installApk(context, file)
            if (errorMessage == null) {
                onResult(true, null)
            } else {
                onResult(false, errorMessage)
            }
        }
    }

    private fun installRoot(file: File, onResult: (Boolean, String?) -> Unit) {
        Thread {
            var os: java.io.OutputStream? = null
            var process: Process? = null
            try {
                process = Runtime.getRuntime().exec("su")
                os = process.outputStream
                val command = "pm install -r \"${file.absolutePath}\"\n"
                os.write(command.toByteArray())
                // Without the trailing exit, the su shell would keep waiting on stdin, which is
                // only closed in finally, and waitFor would block forever. A bare exit returns
                // pm's status as the shell's exit code.
                os.write("exit\n".toByteArray())
                os.flush()

                val exitValue = process.waitFor()
                if (exitValue == 0) {
                    onResult(true, null)
                } else {
                    onResult(false, "Root 安装失败，退出码: $exitValue")
                }
            } catch (e: Exception) {
                onResult(false, "Root 安装异常: ${e.localizedMessage}")
            } finally {
                // Runs on every path, closing su's stdin and destroying the process even after an
                // exception.
                os?.close()
                process?.destroy()
            }
        }.start()
    }
}
