/*
 * Scans the device's installed packages into InstalledAppInfo records, copies a chosen app's APK
 * and icon into the app's own cache directory, and formats byte counts for display.
 * scanInstalledApps produces the records. extractInstalledApp takes one record, reads its
 * sourceDir and icon, and hands the icon to saveDrawableToPng. Output goes to the cache subfolders
 * "extracted_apps" and "extracted_icons", and the helper keeps no state between calls. Errors are
 * logged and returned as a shorter list or as null rather than thrown.
 */
package com.eltetor.zhshop.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat

/**
 * 已安装应用辅助工具类
 * 支持扫描、提取已安装 App 的 APK 文件和图标
 */
object InstalledAppHelper {

    private const val TAG = "InstalledAppHelper"

    /**
     * 已安装应用信息
     */
    data class InstalledAppInfo(
        val appName: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val icon: Drawable?,
        val sourceDir: String,  // APK 在设备上的路径
        val apkSize: Long,
        val isSystemApp: Boolean,
        val lastUpdateTime: Long,
        val minSdkVersion: Int = 21,
        val targetSdkVersion: Int = 34
    )

    /**
     * 扫描所有已安装的应用
     * @param context 上下文
     * @return 应用列表（非系统应用优先，其次最近更新优先，再按名称排序）
     */
    @Suppress("DEPRECATION")
    fun scanInstalledApps(context: Context): List<InstalledAppInfo> {
        /**
         * Results are sorted on return. Because false orders before true, a user app updated
         * yesterday comes before a system app updated today. Entries with equal update times are
         * ordered by lowercased name.
         */
        val apps = mutableListOf<InstalledAppInfo>()
        val pm = context.packageManager
        val myPkg = context.packageName

        try {
            // API 33 and later need the PackageInfoFlags overload. Flags of 0 request no extra
            // package data on either path.
            val packages = if (Build.VERSION.SDK_INT >= 33) {
                pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
            } else {
                pm.getInstalledPackages(0)
            }

            for (pkg in packages) {
                // A package is skipped if it has no applicationInfo, is this app itself, or has no
                // readable, non-empty APK at sourceDir.
                val appInfo = pkg.applicationInfo ?: continue
                val pkgName = pkg.packageName

                // 跳过自己
                if (pkgName == myPkg) continue

                val sourceDir = appInfo.sourceDir ?: continue
                val apkFile = File(sourceDir)

                // 只收有有效 APK 文件的
                if (!apkFile.exists() || !apkFile.canRead() || apkFile.length() <= 0) continue

                val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                // If the label fails to load, the package name is used instead. A failed icon load
                // gives null, and extractInstalledApp then skips icon export for that app.
                val appName = runCatching {
                    appInfo.loadLabel(pm).toString()
                }.getOrElse { pkgName }

                val icon = runCatching {
                    appInfo.loadIcon(pm)
                }.getOrNull()

                // The "1.0" fallback also ends up in the extracted APK's file name.
                val versionName = pkg.versionName ?: "1.0"
                val versionCode = if (Build.VERSION.SDK_INT >= 28) {
                    pkg.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    pkg.versionCode.toLong()
                }

                // appInfo.minSdkVersion exists only from API 24. Below that, 21 is assumed, which
                // matches the data class default.
                val minSdk = if (Build.VERSION.SDK_INT >= 24) appInfo.minSdkVersion else 21
                val targetSdk = appInfo.targetSdkVersion

                apps.add(
                    InstalledAppInfo(
                        appName = appName,
                        packageName = pkgName,
                        versionName = versionName,
                        versionCode = versionCode,
                        icon = icon,
                        sourceDir = sourceDir,
                        apkSize = apkFile.length(),
                        isSystemApp = isSystem,
                        lastUpdateTime = pkg.lastUpdateTime,
                        minSdkVersion = minSdk,
                        targetSdkVersion = targetSdk
                    )
                )
            }
        } catch (t: Throwable) {
            // Apps collected before the failure are kept, and they are still sorted and returned.
            Log.e(TAG, "扫描已安装应用失败: ${t.message}", t)
        }

        // 排序：非系统应用优先 → 最近更新优先 → 按名称
        return apps.sortedWith(
            compareBy<InstalledAppInfo> { it.isSystemApp }
                .thenByDescending { it.lastUpdateTime }
                .thenBy { it.appName.lowercase() }
        )
    }

    /**
     * 将已安装 App 的 APK 文件提取到缓存目录
     * @param context 上下文
     * @param app 已安装应用信息
     * @param onProgress 进度回调
     * @return 提取后的 APK 文件（已复制到缓存目录）与导出的图标文件；失败返回 null
     */
    fun extractInstalledApp(
        context: Context,
        app: InstalledAppInfo,
        onProgress: ((String) -> Unit)? = null
    ): Pair<File, File?>? {
        // Any Throwable, including an I/O error during the copy, results in null.
        return try {
            val sourceFile = File(app.sourceDir)
            if (!sourceFile.exists() || !sourceFile.canRead()) {
                Log.e(TAG, "无法读取源 APK 文件: ${app.sourceDir}")
                return null
            }

            onProgress?.invoke("正在提取 APK 安装包…")

            // 复制到缓存目录
            val extractDir = File(context.cacheDir, "extracted_apps").apply { mkdirs() }
            // Characters other than letters, digits, dot, underscore and hyphen become "_". For
            // example, version "2.1 beta" of package "com.x" becomes "com.x_v2.1_beta.apk".
            val safePkg = app.packageName.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val safeVer = app.versionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val targetApk = File(extractDir, "${safePkg}_v${safeVer}.apk")

            // 如果已存在且大小一致，复用
            if (!targetApk.exists() || targetApk.length() != sourceFile.length()) {
                // The copy runs only when the target is missing or its length differs from the
                // source. An existing file of equal length is reused without comparing contents.
                sourceFile.inputStream().use { input ->
                    FileOutputStream(targetApk).use { output ->
                        input.copyTo(output)
                    }
                }
            }

            // This returns null if the copy left an empty or missing file.
            if (!targetApk.exists() || targetApk.length() == 0L) {
                Log.e(TAG, "提取 APK 失败：写出文件为空")
                return null
            }

            // 提取图标
            onProgress?.invoke("正在导出高清应用图标…")
            val iconFile = app.icon?.let { saveDrawableToPng(context, it, "${safePkg}_icon") }

            Pair(targetApk, iconFile)
        } catch (t: Throwable) {
            Log.e(TAG, "extractInstalledApp 失败", t)
            null
        }
    }

    /**
     * 将 Drawable 保存为 PNG 文件（高清无损）
     */
    fun saveDrawableToPng(context: Context, drawable: Drawable, baseName: String): File? {
        return try {
            // A positive intrinsic size is raised to at least 144, so 96 becomes 144 and 192 stays
            // 192. A non-positive size, such as -1 for drawables without one, becomes 144.
            val width = drawable.intrinsicWidth.let { if (it > 0) it.coerceAtLeast(144) else 144 }
            val height = drawable.intrinsicHeight.let { if (it > 0) it.coerceAtLeast(144) else 144 }

            // A BitmapDrawable's bitmap is written at its own size, so the computed width and
            // height apply only to drawables rendered onto a new canvas.
            val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
                drawable.bitmap
            } else {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bmp ->
                    val canvas = Canvas(bmp)
                    // The bounds cover the whole canvas so that the drawable is scaled to fill the
                    // bitmap.
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                }
            }

            val iconsDir = File(context.cacheDir, "extracted_icons").apply { mkdirs() }
            // The millisecond suffix gives each export a new file name. Earlier icons for the same
            // base name are left in place.
            val iconFile = File(iconsDir, "${baseName}_${System.currentTimeMillis()}.png")
            FileOutputStream(iconFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

            if (iconFile.exists() && iconFile.length() > 0) iconFile else null
        } catch (t: Throwable) {
            Log.w(TAG, "导出图标失败: ${t.message}")
            null
        }
    }

    /**
     * 格式化文件大小
     */
    fun formatFileSize(bytes: Long): String {
        // Zero and negative sizes both yield "0 B".
        if (bytes <= 0) return "0 B"
        val df = DecimalFormat("#.##")
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        // The largest unit with a value of at least 1 is chosen, with up to two decimals and
        // trailing zeros dropped. For example, 1536 gives "1.5 KB", 5242880 gives "5 MB", and 1023
        // gives "1023 B".
        return when {
            gb >= 1.0 -> "${df.format(gb)} GB"
            mb >= 1.0 -> "${df.format(mb)} MB"
            kb >= 1.0 -> "${df.format(kb)} KB"
            else -> "${bytes} B"
        }
    }
}
