/*
 * Writes a throwable's stack trace, under a header with the current time and thread name, into the
 * app's private files directory. It saves both an overwritten snapshot and a separate timestamped
 * copy. readAndClearLastCrash returns the snapshot once and then deletes it. listCrashFiles names
 * the timestamped copies. Every method swallows any Throwable.
 */
package com.eltetor.zhshop.util

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 将异常堆栈写入应用私有目录，并提供读取与列出崩溃文件的方法
 */
object AppCrashWriter {
    private const val LAST_CRASH_FILE = "last_crash.log"
    /**
     * Fixed-width digits make the file names sort chronologically as plain strings. Two crashes in
     * the same second share one name, so the later one overwrites the earlier.
     */
    private val timestampFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
    private val displayFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    fun writeCrash(ctx: Context, throwable: Throwable) {
        try {
            val dir = ctx.filesDir
            if (!dir.exists()) dir.mkdirs()

            val sw = StringWriter()
            PrintWriter(sw).use { pw ->
                throwable.printStackTrace(pw)
            }

            val content = buildString {
                append("=== App Crash @ ${displayFormat.format(Date())} ===\n")
                append("Thread: ${Thread.currentThread().name}\n")
                append(sw.toString()).append("\n")
            }

            // 写入最近一次崩溃快照
            File(dir, LAST_CRASH_FILE).writeText(content)

            // 另存按时间命名的崩溃文件
            val outFile = File(dir, "crash_${timestampFormat.format(Date())}.log")
            outFile.writeText(content)
        } catch (_: Throwable) {
            // 写入失败时静默忽略，不再抛出异常
        }
    }

    fun readAndClearLastCrash(ctx: Context): String? {
        return try {
            val f = File(ctx.filesDir, LAST_CRASH_FILE)
            // A missing or zero-length snapshot counts as no crash and is left in place.
            if (!f.exists() || f.length() == 0L) return null
            val content = f.readText()
            f.delete()
            content
        } catch (_: Throwable) {
            null
        }
    }

    fun listCrashFiles(ctx: Context): List<String> {
        return try {
            // The snapshot file is excluded because its name starts with last_. A null result from
            // listFiles yields an empty list.
            ctx.filesDir.listFiles()?.filter { it.name.startsWith("crash_") && it.name.endsWith(".log") }?.map { it.name }?.sorted() ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
