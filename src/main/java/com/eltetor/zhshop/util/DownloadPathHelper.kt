/*
 * Keeps the chosen download location mode in ZHSettings and turns a mode into a folder path for
 * display. It also offers the permission check that the public folder needs. getMode and setMode
 * call ZHSettings.bootstrap before each access.
 */
package com.eltetor.zhshop.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat

/**
 * 下载路径管理工具
 * -----------------------------------------------
 * 统一管理插件下载的存储路径选择：
 *   - 私有目录（/Android/data/包名/files/Download）
 *   - 公共目录（Environment.DIRECTORY_DOWNLOADS，需要存储权限）
 * 持久化到 ZHSettings。
 */
object DownloadPathHelper {

    const val MODE_PRIVATE = "private"
    const val MODE_PUBLIC = "public"

    fun getMode(ctx: Context): String {
        ZHSettings.bootstrap(ctx)
        return ZHSettings.downloadPathMode
    }

    fun setMode(ctx: Context, mode: String) {
        ZHSettings.bootstrap(ctx)
        ZHSettings.downloadPathMode = mode
    }

    /**
     * 获取实际下载路径（文件夹）
     */
    @Suppress("DEPRECATION")
    fun getDisplayName(ctx: Context, mode: String = getMode(ctx)): String {
        // Any mode other than MODE_PUBLIC, unknown strings included, resolves to the app-specific
        // Downloads folder. When external storage is unavailable, it falls back to the internal
        // files directory.
        return when (mode) {
            MODE_PUBLIC -> {
                val dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS)
                dir?.absolutePath ?: "/storage/emulated/0/Download"
            }
            else -> {
                ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
                    ?: "${ctx.filesDir}/Downloads"
            }
        }
    }

    /**
     * 检查是否有存储权限（公共目录需要）
     */
    fun hasStoragePermission(ctx: Context): Boolean {
        // From Android 10 this returns true without checking. WRITE_EXTERNAL_STORAGE is only
        // checked on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true
        }
        return ContextCompat.checkSelfPermission(ctx,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
