/*
 * Routes a downloaded package file by its extension: a plain .apk goes to InstallHelper in
 * standard mode. A .apks or .xapk archive is scanned for .apk entries, narrowed to the base split
 * plus at most one ABI split and one density split, and then streamed into a single
 * PackageInstaller session. installApks chains parseApksManifest, selectSplits and commitSplits,
 * and any exception from that chain becomes the returned error text. The install outcome arrives
 * later as a broadcast to ApksInstallResultReceiver, so a null return only means the session was
 * committed.
 */
package com.eltetor.zhshop.util.download

import android.content.Context
import android.content.Intent
import android.util.Log
import com.eltetor.zhshop.data.model.ApksManifest
import com.eltetor.zhshop.data.model.ApksSplit
import com.eltetor.zhshop.util.InstallHelper
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

/**
 * .apks / .xapk 安装路由：
 * - .apk 走 InstallHelper.install()（普通安装）
 * - .apks / .xapk 走 PackageInstaller.Session 多 split 安装路径：
 *   从 zip 内挑 base.apk + 当前 ABI config + 当前密度 split，通过 Session 一次提交。
 */
object ApksInstaller {

    private const val TAG = "ApksInstaller"

    /**
     * 入口：根据文件后缀自动路由。
     * 返回错误描述（成功则 null）。
     */
    fun install(context: Context, file: File): String? {
        // Lowercasing makes the suffix test case-insensitive, so a file named Game.XAPK still
        // takes the split path.
        val nameLower = file.name.lowercase()
        return when {
            nameLower.endsWith(".apks") || nameLower.endsWith(".xapk") ->
                installApks(context, file)
            nameLower.endsWith(".apk") -> {
                InstallHelper.install(context, file, InstallHelper.InstallMode.STANDARD)
                // InstallHelper's outcome is not inspected here, so this branch always reports
                // success.
                null
            }
            else -> "不支持的文件类型：${file.name}"
        }
    }

    /** 安装 apks：解析 zip 内容，挑选 split，提交 PackageInstaller.Session。 */
    private fun installApks(context: Context, apksFile: File): String? {
        // On success the value is whatever commitSplits returns, which can itself be an error
        // string. On failure, such as a corrupt zip, the result is the exception's message, or its
        // simple class name when the message is null.
        return runCatching {
            val manifest = parseApksManifest(apksFile)
            val splits = selectSplits(context, manifest)
            commitSplits(context, apksFile, splits)
        }.onFailure {
            Log.e(TAG, "installApks failed", it)
        }.getOrElse { it.message ?: it.javaClass.simpleName }
    }

    /** 解析 apks zip 内容：列出所有 .apk entries。 */
    private fun parseApksManifest(apksFile: File): ApksManifest {
        val splits = mutableListOf<ApksSplit>()
        ZipFile(apksFile).use { zipFile ->
            zipFile.entries().toList().forEach { entry ->
                if (!entry.isDirectory && entry.name.endsWith(".apk", ignoreCase = true)) {
                    // Only the last path segment becomes the name, so an entry lib/base.apk is
                    // named base.apk and counts as the base, while zipPath keeps the full path for
                    // reading it back.
                    val fileName = File(entry.name).name
                    splits.add(
                        ApksSplit(
                            name = fileName,
                            zipPath = entry.name,
                            isBase = fileName.equals("base.apk", ignoreCase = true)
                        )
                    )
                }
            }
        }
        return ApksManifest(splits)
    }

    /**
     * 挑选要安装的 split：
     * - base.apk（必选）
     * - config.<ABI>.apk（按当前设备 ABI 优先）
     * - config.<density>.apk（按当前屏幕密度最接近）
     */
    private fun selectSplits(context: Context, manifest: ApksManifest): List<ApksSplit> {
        val selected = mutableListOf<ApksSplit>()
        // base 必选
        manifest.splits.firstOrNull { it.isBase }?.let { selected.add(it) }
        // ABI split
        val deviceAbis = android.os.Build.SUPPORTED_ABIS ?: emptyArray()
        // SUPPORTED_ABIS lists ABIs in device preference order, so the first ABI with a matching
        // config split wins. With arm64-v8a listed before armeabi-v7a, only config.arm64-v8a.apk
        // is taken.
        val abiSplit = deviceAbis.firstNotNullOfOrNull { abi ->
            manifest.splits.firstOrNull {
                it.name.equals("config.$abi.apk", ignoreCase = true)
            }
        }
        abiSplit?.let { selected.add(it) }
        // 密度 split：按设备密度最接近的 config.<dpi>.apk
        val density = context.resources.displayMetrics.densityDpi
        val densitySplit = manifest.splits
            .filter { it.name.matches(Regex("config\\..+dpi\\.apk", RegexOption.IGNORE_CASE)) }
            .minByOrNull { split ->
                val m = Regex("(\\d+)dpi").find(split.name)
                // Because this pattern needs digits, config.xxhdpi.apk scores Int.MAX_VALUE and
                // loses to any numbered split. If every candidate is unnumbered, all scores tie
                // and the first one in zip order is chosen. For a numbered split, a density of 440
                // makes config.480dpi.apk score 40.
                val d = m?.groupValues?.get(1)?.toIntOrNull() ?: Int.MAX_VALUE
                kotlin.math.abs(d - density)
            }
        densitySplit?.let { if (!selected.contains(it)) selected.add(it) }
        // Each of the three picks is optional, so the list can lack a base or be empty.
        return selected
    }

    /** 通过 PackageInstaller.Session 一次性提交所有 split。 */
    private fun commitSplits(
        context: Context,
        apksFile: File,
        splits: List<ApksSplit>
    ): String? {
        if (splits.isEmpty()) return "未找到可安装的 split"
        val pm = context.packageManager
        val params = android.content.pm.PackageInstaller.SessionParams(
            android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        // The session is created and then opened. Each split is written as split_<index>.apk, and
        // a zip entry that cannot be found is skipped.
        val sessionId = pm.packageInstaller.createSession(params)
        pm.packageInstaller.openSession(sessionId).use { session ->
            ZipFile(apksFile).use { zipFile ->
                splits.forEachIndexed { idx, split ->
                    val entry = zipFile.getEntry(split.zipPath) ?: return@forEachIndexed
                    zipFile.getInputStream(entry).use { input ->
                        session.openWrite("split_$idx.apk", 0, entry.size).use { output ->
                            input.copyTo(output)
                            // fsync flushes each split to disk before its stream closes, so the
                            // data is complete when commit runs.
                            session.fsync(output)
                        }
                    }
                }
            }
            // commit 必须用 PendingIntent 作为 IntentSender；
            // PackageInstaller 完成后会通过 receiver 广播返回结果
            val intent = Intent(context, ApksInstallResultReceiver::class.java)
            // The session id is used as the request code, so separate sessions get separate
            // PendingIntents.
            val pendingIntent = android.app.PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                android.app.PendingIntent.FLAG_MUTABLE or
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT
            )
            // commit returns immediately, and the installer's result is reported only through the
            // broadcast.
            session.commit(pendingIntent.intentSender)
        }
        return null
    }

    /** 提取 zip 内 base.apk 文件，走普通 InstallHelper.install。 */
    private fun extractAndInstallBase(context: Context, apksFile: File): String? {
        return runCatching {
            val outDir = File(context.cacheDir, "apks_extract").apply { mkdirs() }
            val baseFile = File(outDir, "base.apk")
            // An exact root entry named base.apk is preferred. Otherwise the first entry ending in
            // base.apk is used, and if there is none, the IOException's message is returned.
            ZipFile(apksFile).use { zip ->
                val entry = zip.getEntry("base.apk")
                    ?: zip.entries().toList()
                        .firstOrNull { it.name.endsWith("base.apk", ignoreCase = true) }
                    ?: throw java.io.IOException("apks 内未找到 base.apk")
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(baseFile).use { output -> input.copyTo(output) }
                }
            }
            InstallHelper.install(context, baseFile, InstallHelper.InstallMode.STANDARD)
            null
        }.getOrElse { it.message ?: it.javaClass.simpleName }
    }
}
