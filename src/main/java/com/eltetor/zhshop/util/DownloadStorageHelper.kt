/*
 * Copies a finished download into the first location that accepts it. The locations are tried in
 * order: public Download folders, then MediaStore Downloads on API 29 and above, then the
 * app-specific external Download folder, and last an internal filesDir/Download folder.
 * saveToSystemDownload sanitizes the name once and walks these stages. Each path-based stage
 * copies with copyFileWithVerification and keeps the result only when the copied length equals the
 * source length. The walk ends in a SaveOutcome.Success that describes where the file landed, or a
 * Failure once every stage is exhausted. The other public helpers act on a saved file: media
 * scanning, clipboard, FileProvider sharing, and opening a folder view through a chain of intents
 * tried with tryStartIntent.
 */
package com.eltetor.zhshop.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 将下载的 APK 安装包保存至系统公共 Download 目录的帮助类
 * 依次尝试：
 * 1. 直接写入 /storage/emulated/0/Download 等公共 Download 路径。
 * 2. 在 Android 10 (API 29) 及以上系统使用 MediaStore 下载接口保存。
 * 3. 应用专属外部 Download 目录，最后是应用内部存储目录。
 */
object DownloadStorageHelper {
    /**
     * Log tag shared by every log call in this object, so all storage diagnostics can be filtered
     * together.
     */
    private const val TAG = "DownloadStorageHelper"

    /**
     * 文件保存结果
     */
    sealed class SaveOutcome {
        data class Success(
            val targetFile: File?,          // 若为物理目录则为实际文件，若为 MediaStore 则为 null
            val targetUri: Uri?,            // 文件 URI 或 MediaStore 内容 URI
            val absolutePath: String,       // 展示用的绝对路径
            val displayLocation: String,    // 供用户查看的提示标签（如：Download目录/...）
            val fileSize: Long,
            val isPublicDownloadDir: Boolean // 是否保存在公共 Download 目录
        ) : SaveOutcome()

        /**
         * Built only for a missing or empty source and after every stage has failed; in both
         * places throwable is passed as null.
         */
        data class Failure(
            val reason: String,
            val throwable: Throwable? = null
        ) : SaveOutcome()
    }

    /**
     * 执行下载安装包保存操作
     * @param sourceFile 下载完成的临时文件
     * @param targetFileName 保存在公共 Download 目录内的目标文件名称
     */
    fun saveToSystemDownload(context: Context, sourceFile: File, targetFileName: String): SaveOutcome {
        // A missing or zero-length source is rejected before any directory or MediaStore row is
        // created.
        if (!sourceFile.exists() || sourceFile.length() <= 0L) {
            return SaveOutcome.Failure("源文件不存在或为空", null)
        }

        // Captured once, and every stage compares against it. For example, a 5,000,000-byte source
        // that copies as 3,000,000 bytes is not accepted, and the next location is tried.
        val expectedSize = sourceFile.length()
        // The same sanitized name is used by all four stages. For example, "My App:v2" becomes
        // "My_App_v2.apk".
        val safeFileName = sanitizeFileName(targetFileName)

        // =========================================================================
        // 阶段 1：直接尝试通过文件流写入系统公共 Download 目录
        // =========================================================================
        val candidateDirs = getCandidatePublicDownloadDirs()
        // Candidates are tried in insertion order and the first one that passes wins. An exception
        // or size mismatch in one directory is only logged, and the loop continues.
        for (dir in candidateDirs) {
            try {
                if (!dir.exists()) {
                    // The result of mkdirs is not checked; the exists/canWrite test on the next
                    // line decides whether the directory is used.
                    dir.mkdirs()
                }
                if (dir.exists() && dir.canWrite()) {
                    val targetFile = File(dir, safeFileName)
                    // 复制后校验文件大小
                    copyFileWithVerification(sourceFile, targetFile)
                    // Guards against a partial copy. A mismatched file stays where it is, and the
                    // loop moves on to the next candidate.
                    if (targetFile.exists() && targetFile.length() == expectedSize) {
                        // 通知媒体扫描更新记录
                        notifySystemScan(context, targetFile)

                        Log.i(TAG, "Successfully saved to public Download dir: ${targetFile.absolutePath}")
                        // Every directory from the candidate list counts as public, including the
                        // zhshop subfolders. displayLocation shows only the last path segment,
                        // such as "Download" or "zhshop".
                        return SaveOutcome.Success(
                            targetFile = targetFile,
                            targetUri = Uri.fromFile(targetFile),
                            absolutePath = targetFile.absolutePath,
                            displayLocation = "系统 Download 目录 (${dir.name})",
                            fileSize = targetFile.length(),
                            isPublicDownloadDir = true
                        )
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Direct public save failed on ${dir.absolutePath}: ${t.message}")
            }
        }

        // =========================================================================
        // 阶段 2：直接写入失败时，在 Android 10+ 上使用 MediaStore 保存
        // =========================================================================
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                // Null means the insert or output stream failed, or the helper caught its own
                // exception; control then falls through to stage 3.
                val mediaStoreResult = saveViaMediaStore(context, sourceFile, safeFileName, expectedSize)
                if (mediaStoreResult != null) {
                    Log.i(TAG, "Successfully saved via MediaStore: ${mediaStoreResult.displayLocation}")
                    return mediaStoreResult
                }
            } catch (t: Throwable) {
                Log.w(TAG, "MediaStore save failed: ${t.message}")
            }
        }

        // =========================================================================
        // 阶段 3：保存在应用专属外部 Download 目录
        // =========================================================================
        try {
            // getExternalFilesDir can return null when shared storage is unavailable, and in that
            // case this stage is skipped.
            val extDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (extDir != null && (extDir.exists() || extDir.mkdirs())) {
                val targetFile = File(extDir, safeFileName)
                copyFileWithVerification(sourceFile, targetFile)
                // Same length check as stage 1, and this stage also triggers a media scan before
                // returning.
                if (targetFile.exists() && targetFile.length() == expectedSize) {
                    notifySystemScan(context, targetFile)
                    Log.i(TAG, "Saved to external app-specific Download dir: ${targetFile.absolutePath}")
                    
                    return SaveOutcome.Success(
                        targetFile = targetFile,
                        targetUri = Uri.fromFile(targetFile),
                        absolutePath = targetFile.absolutePath,
                        displayLocation = "应用专属外部 Download 目录",
                        fileSize = targetFile.length(),
                        isPublicDownloadDir = false
                    )
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "External files dir save failed: ${t.message}")
        }

        // =========================================================================
        // 阶段 4：保存在应用内部存储的 Download 目录
        // =========================================================================
        try {
            val internalDir = context.filesDir
            // Internal storage is the last resort. No media scan is requested for it, and it is
            // reported as not public.
            val ultimateDownloadDir = File(internalDir, "Download")
            if (!ultimateDownloadDir.exists()) {
                ultimateDownloadDir.mkdirs()
            }
            val targetFile = File(ultimateDownloadDir, safeFileName)
            copyFileWithVerification(sourceFile, targetFile)
            // A failed length check here leads straight to the final Failure, because no further
            // stage exists.
            if (targetFile.exists() && targetFile.length() == expectedSize) {
                Log.i(TAG, "Saved to internal files dir: ${targetFile.absolutePath}")
                return SaveOutcome.Success(
                    targetFile = targetFile,
                    targetUri = Uri.fromFile(targetFile),
                    absolutePath = targetFile.absolutePath,
                    displayLocation = "应用内部存储 Download",
                    fileSize = targetFile.length(),
                    isPublicDownloadDir = false
                )
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Internal files dir save failed", t)
        }

        // Reached when every stage threw, produced a wrong-sized file, or found no usable
        // directory.
        return SaveOutcome.Failure("所有保存路径均不可写，请检查存储空间或存储权限", null)
    }

    /**
     * 获取可能的公共 Download 目录候选列表
     */
    private fun getCandidatePublicDownloadDirs(): List<File> {
        // A set removes entries whose path strings are identical. File equality compares paths, so
        // different spellings of one folder, such as /sdcard/Download and
        // /storage/emulated/0/Download, remain separate entries and may both be tried.
        val list = mutableSetOf<File>()

        // 1. 标准方法：public Download directory (/storage/emulated/0/Download)
        runCatching {
            // Wrapped in runCatching so that an exception here only drops these two entries from
            // the list.
            val standardDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (standardDownloadDir != null) {
                list += standardDownloadDir
                // The zhshop subfolder follows its parent, so it is reached only when the parent
                // Download folder was rejected.
                list += File(standardDownloadDir, "zhshop")
            }
        }

        // 2. 备选：公共外部存储根路径下的 Download 目录
        runCatching {
            // Adds spelling variants of the Download folder under the external storage root.
            val externalRoot = Environment.getExternalStorageDirectory()
            if (externalRoot != null) {
                list += File(externalRoot, "Download")
                list += File(externalRoot, "Downloads")
                list += File(externalRoot, "download")
                // 应用专用子目录
                list += File(externalRoot, "Download/zhshop")
            }
        }

        // 3. 常见的绝对路径
        list += File("/storage/emulated/0/Download")
        // Fixed absolute paths are appended last. Where they equal a path added above, the set
        // keeps the earlier position.
        list += File("/storage/emulated/0/Downloads")
        list += File("/storage/emulated/0/Download/zhshop")
        list += File("/sdcard/Download")
        list += File("/sdcard/Downloads")
        list += File("/sdcard/Download/zhshop")
        list += File("/storage/sdcard0/Download")

        // mutableSetOf keeps insertion order, so the returned list preserves the priority order
        // built above.
        return list.filterNotNull()
    }

    /**
     * 通过 Android 10+ 官方标准 MediaStore 接口保存
     */
    private fun saveViaMediaStore(context: Context, sourceFile: File, targetFileName: String, expectedSize: Long): SaveOutcome.Success? {
        // Repeats the caller's version check, so this function returns null on its own below API
        // 29.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return null
        }

        val contentResolver = context.contentResolver
        // Uses the primary external volume's Downloads collection, with EXTERNAL_CONTENT_URI as
        // the alternative.
        val downloadUri: Uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            ?: MediaStore.Downloads.EXTERNAL_CONTENT_URI

        // IS_PENDING=1 keeps the new item hidden from other apps until it is cleared after the
        // copy.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, targetFileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive")
            // relative_path 设置为系统标准的 Download 相对路径
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // 写入期间标记为待定状态
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        // Declared outside the try so that the catch block can delete the inserted row.
        var insertedUri: Uri? = null
        return try {
            // A null insert result makes the whole function return null without logging anything.
            insertedUri = contentResolver.insert(downloadUri, contentValues) ?: return null
            
            // Copies with a 64 KB buffer. A null output stream ends the function with null.
            contentResolver.openOutputStream(insertedUri)?.use { out ->
                sourceFile.inputStream().use { input ->
                    input.copyTo(out, bufferSize = 65536)
                }
                out.flush()
            } ?: return null

            // 写入完成后，解除待定状态
            val updateValues = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            // Clearing IS_PENDING makes the finished download visible in the Downloads collection.
            contentResolver.update(insertedUri, updateValues, null, null)

            // 校验写入大小，不一致时仅记录警告
            val actualSize = getUriContentLength(context, insertedUri)
            // A size mismatch is only logged, and success is still returned. An unknown size (-1
            // or 0) skips the comparison.
            if (expectedSize > 0 && actualSize > 0 && actualSize != expectedSize) {
                Log.w(TAG, "MediaStore written length mismatch: actual=$actualSize, expected=$expectedSize")
            }

            val publicRelativePath = Environment.DIRECTORY_DOWNLOADS + "/" + targetFileName
            // 拼接一个展示用的绝对路径
            val virtualAbsolutePath = "/storage/emulated/0/Download/$targetFileName"

            SaveOutcome.Success(
                targetFile = null,
                targetUri = insertedUri,
                absolutePath = virtualAbsolutePath,
                displayLocation = "系统 Download 目录 ($publicRelativePath)",
                fileSize = if (actualSize > 0) actualSize else expectedSize,
                isPublicDownloadDir = true
            )
        } catch (t: Throwable) {
            // Any exception removes the inserted row, if one exists, so the caller can fall back
            // to stage 3.
            Log.e(TAG, "saveViaMediaStore error", t)
            // 失败时删除已插入的记录
            insertedUri?.let { uri ->
                runCatching { contentResolver.delete(uri, null, null) }
            }
            null
        }
    }

    /**
     * Returns the SIZE column of the first row, or -1 when the query returns null, the cursor is
     * empty, the column is absent, or anything throws.
     */
    private fun getUriContentLength(context: Context, uri: Uri): Long {
        return runCatching {
            val projection = arrayOf(android.provider.OpenableColumns.SIZE)
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val colIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    if (colIndex >= 0) {
                        cursor.getLong(colIndex)
                    } else -1L
                } else -1L
            } ?: -1L
        }.getOrDefault(-1L)
    }

    /**
     * 以 64KB 缓冲区复制文件，先删除已存在的目标文件
     */
    private fun copyFileWithVerification(src: File, dst: File) {
        // An existing target is removed before writing, and the result of delete is ignored.
        // Exceptions from the streams propagate to the calling stage's catch.
        if (dst.exists()) {
            dst.delete()
        }
        FileInputStream(src).use { fis ->
            FileOutputStream(dst).use { fos ->
                val buffer = ByteArray(64 * 1024)
                var read: Int
                // also stores the count into read before the comparison, so the loop stops only
                // when the stream reports -1.
                while (fis.read(buffer).also { read = it } != -1) {
                    fos.write(buffer, 0, read)
                }
                fos.flush()
            }
        }
    }

    /**
     * 通知系统媒体中心重新扫描该文件
     */
    fun notifySystemScan(context: Context, file: File) {
        try {
            // The scan runs asynchronously, and its callback only logs the scanned path and Uri.
            MediaScannerConnection.scanFile(
                context.applicationContext,
                arrayOf(file.absolutePath),
                arrayOf("application/vnd.android.package-archive")
            ) { path, uri ->
                Log.d(TAG, "MediaScanner scanned: path=$path uri=$uri")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "MediaScanner scanFile failed: ${t.message}")
        }

        // A scan broadcast is sent as well; any failure while sending it is ignored.
        try {
            // 同时发送媒体扫描广播
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = Uri.fromFile(file)
            }
            context.sendBroadcast(intent)
        } catch (t: Throwable) {
            // ignore
        }
    }

    /**
     * 清除文件名中的非法字符，并确保以 .apk 结尾
     */
    fun sanitizeFileName(raw: String): String {
        // 剔除斜杠、冒号、星号、问号等在各系统中均不合法的特殊字符
        var safeName = raw.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // 空白替换为下划线，并去除首尾空白
        safeName = safeName.replace(Regex("\\s+"), "_").trim()
        // 强制补齐为 .apk 扩展后缀
        if (!safeName.lowercase().endsWith(".apk")) {
            // The check is case-insensitive, so "shop.APK" is kept as is, while "shop" becomes
            // "shop.apk".
            safeName = "$safeName.apk"
        }
        return safeName.ifBlank { "app_${System.currentTimeMillis()}.apk" }
    }

    /**
     * 复制文字到剪贴板
     */
    fun copyToClipboard(context: Context, text: String, label: String = "文件路径") {
        try {
            // A non-ClipboardManager service yields null and nothing is copied. Exceptions are
            // only logged.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText(label, text))
        } catch (t: Throwable) {
            Log.e(TAG, "copyToClipboard failed", t)
        }
    }

    /**
     * 通过 FileProvider 使用系统分享弹窗分享安装包
     */
    fun shareFile(context: Context, file: File) {
        try {
            // FileProvider.getUriForFile throws when no provider with this authority covers the
            // file. That exception is caught and logged, and nothing is shown.
            val authority = "${context.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/vnd.android.package-archive"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(shareIntent, "分享应用安装包").apply {
                // The chooser is a separate intent and needs its own NEW_TASK flag.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        } catch (t: Throwable) {
            Log.e(TAG, "shareFile failed", t)
        }
    }

    /**
     * 供用户查阅文件系统中实际安装包所在目录的启动引导
     * 1. 首先尝试打开系统级下载管理面板 DownloadManager.ACTION_VIEW_DOWNLOADS
     * 2. 尝试以 resource/folder 类型打开目标文件的 Uri
     * 3. 最后尝试启动通用的 ACTION_GET_CONTENT 选择器作为备选
     */
    fun openDownloadFolder(context: Context, targetFile: File? = null) {
        // [1] 尝试打开全局下载管理列表
        val intent1 = Intent("android.intent.action.VIEW_DOWNLOADS").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Each step returns as soon as an intent actually starts, so later steps run only when
        // earlier ones fail to resolve or launch.
        if (tryStartIntent(context, intent1)) return

        // [2] 尝试直接 resource/folder 调用文件
        if (targetFile != null && targetFile.exists()) {
            val authority = "${context.packageName}.fileprovider"
            val uri = runCatching {
                FileProvider.getUriForFile(context, authority, targetFile)
            }.getOrElse {
                Uri.fromFile(targetFile)
            }

            val intent2 = Intent(Intent.ACTION_VIEW).apply {
                // The resource/folder type is used only if some installed app resolves it;
                // otherwise step 3 runs.
                setDataAndType(uri, "resource/folder")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (tryStartIntent(context, intent2)) return
        }

        // [3] 兜底：调用通用文件选择器
        val chooseIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The last attempt's result is ignored, so if nothing resolves the call does nothing.
        tryStartIntent(context, chooseIntent)
    }

    /**
     * Returns true only when an activity resolves and startActivity does not throw; any exception
     * becomes false.
     */
    private fun tryStartIntent(context: Context, intent: Intent): Boolean {
        return runCatching {
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                true
            } else {
                false
            }
        }.getOrDefault(false)
    }
}
