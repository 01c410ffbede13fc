/*
 * Downloads a URL to a file on the IO dispatcher, after probing the server with HEAD (falling back
 * to GET) for the body length and byte-range support. When ranges are supported, more than one
 * thread is configured and the length is known, the file is pre-sized and split into at most eight
 * ranges that coroutines fetch concurrently, each writing at its own offset. Otherwise a single
 * stream is written, resuming from the file's current length when allowed. Both paths report
 * cumulative bytes through onProgress and end in a Result, with download mapping thrown exceptions
 * to Canceled or Failed.
 */
package com.eltetor.zhshop.util.download

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 多线程（HTTP Range）下载器。
 *
 * 设计要点：
 *  - 先用 HEAD 探测 Content-Length 与是否支持 Range。
 *  - 服务器支持 Range 且 N>1 时按 Range 分块，每块一个协程并发写入同一文件偏移。
 *  - 不支持 Range 或 N==1 时退化为单流下载（支持断点续传）。
 *  - 进度合并回调。
 */
class MultiThreadDownloader(
    private val threadCount: Int,
    private val client: OkHttpClient
) {

    /**
     * 下载结果。
     */
    sealed class Result {
        object Success : Result()
        data class Failed(val message: String) : Result()
        /** 用户取消（暂停）：单流下载已写入的字节保留，方便续传 */
        object Canceled : Result()
    }

    /**
     * 主入口。
     *
     * @param url         下载地址
     * @param outputFile  目标文件
     * @param resumeFromExisting 是否启用断点续传
     * @param onProgress  (downloadedBytes, totalBytes)
     */
    suspend fun download(
        url: String,
        outputFile: File,
        resumeFromExisting: Boolean = true,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit
    ): Result = withContext(Dispatchers.IO) {
        // Exceptions from probing or from either path are caught below, so callers receive a
        // Result instead of an exception.
        try {
            val probe = probe(url)
            // threadCount is capped at 8, so a threadCount of 12 still yields 8 ranges. A length
            // of -1 (no Content-Length) always takes the single-stream path.
            if (probe.supportsRange && threadCount > 1 && probe.totalLength > 0) {
                multiThreadDownload(url, outputFile, probe.totalLength, threadCount.coerceAtMost(8), onProgress)
            } else {
                singleThreadDownload(url, outputFile, probe.totalLength, resumeFromExisting, onProgress)
            }
        } catch (e: CancellationException) {
            Log.i(TAG, "download canceled/paused: $url")
            Result.Canceled
        } catch (e: Exception) {
            Log.e(TAG, "download failed: $url", e)
            // Falls back to the exception's class name when there is no message.
            Result.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    private data class ProbeInfo(val totalLength: Long, val supportsRange: Boolean)

    /**
     * A HEAD answer is used only when it is successful. Otherwise a GET is sent, and only its
     * headers are read before it is closed.
     */
    private suspend fun probe(url: String): ProbeInfo = withContext(Dispatchers.IO) {
        val headReq = Request.Builder().url(url).head().build()
        /**
         * Network errors on HEAD are swallowed here so that the GET fallback can still run.
         */
        val headResp = runCatching { client.newCall(headReq).execute() }.getOrNull()
        headResp?.use { resp ->
            val len = resp.header("Content-Length")?.toLongOrNull() ?: -1L
            val range = resp.header("Accept-Ranges")?.equals("bytes", ignoreCase = true) == true
            // Accept-Ranges 缺失但返回 HTTP 206 时，同样视为支持 Range
            val guessRange = resp.code in 200..299 && resp.code == 206
            if (resp.isSuccessful) {
                return@withContext ProbeInfo(len, range || guessRange)
            }
        }
        // HEAD 不行就用 GET 探测
        val getReq = Request.Builder().url(url).get().build()
        /**
         * Unlike HEAD, a failed GET throws, which ends the download as Failed.
         */
        client.newCall(getReq).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val len = resp.header("Content-Length")?.toLongOrNull() ?: -1L
            val range = resp.header("Accept-Ranges")?.equals("bytes", ignoreCase = true) == true
            ProbeInfo(len, range)
        }
    }

    private suspend fun singleThreadDownload(
        url: String,
        outputFile: File,
        total: Long,
        resume: Boolean,
        onProgress: (Long, Long) -> Unit
    ): Result {
        // With resume off, existing bytes count as zero, so the file is overwritten.
        val existingBytes = if (resume && outputFile.exists()) outputFile.length() else 0L
        // 已有部分文件 -> Range 续传；已有完整文件 -> 直接完成
        if (existingBytes in 1..<total) {
            val req = Request.Builder().url(url).header("Range", "bytes=$existingBytes-").build()
            return streamToFile(req, outputFile, existingBytes, total, append = true, onProgress = onProgress)
        } else if (existingBytes >= total && total > 0) {
            // A file already holding at least total bytes is reported complete without any
            // request.
            onProgress(total, total)
            return Result.Success
        }
        val req = Request.Builder().url(url).get().build()
        outputFile.parentFile?.mkdirs()
        return streamToFile(req, outputFile, 0L, total, append = false, onProgress = onProgress)
    }

    /**
     * Streams one response into outputFile, appending only on a 206 resume, and checks the final
     * size against the expected length.
     */
    private suspend fun streamToFile(
        request: Request,
        outputFile: File,
        startBytes: Long,
        total: Long,
        append: Boolean,
        onProgress: (Long, Long) -> Unit
    ): Result {
        // execute blocks the current IO thread, and use closes the response on every exit,
        // including the early return.
        return client.newCall(request).execute().use { resp ->
            val code = resp.code
            if (code != 200 && code != 206) {
                // 416 Range Not Satisfiable 且文件已完整，视为成功
                if (code == 416 && outputFile.exists() && outputFile.length() >= total && total > 0) {
                    onProgress(total, total)
                    return Result.Success
                }
                throw IOException("HTTP $code")
            }
            // When the probe found no length, the response's own Content-Length is used, and it
            // stays -1 if that header is absent too.
            val realTotal = if (total > 0) total else (resp.header("Content-Length")?.toLongOrNull() ?: -1L)
            // A 200 reply carries the full body, so the file is rewritten from the start.
            val resumed = append && code == 206
            // On a 206 resume the counter starts at startBytes, so progress includes bytes already
            // on disk from an earlier run.
            val written = AtomicLong(if (resumed) startBytes else 0L)
            outputFile.parentFile?.mkdirs()
            // Without a 206 resume the existing file is truncated. With one, new bytes follow the
            // resumed offset.
            FileOutputStream(outputFile, resumed).use { out ->
                resp.body?.byteStream()?.use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Checked once per 64 KiB buffer, so a pause takes effect between reads.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        written.addAndGet(n.toLong())
                        // Called on the IO thread after every buffer, with realTotal possibly -1.
                        onProgress(written.get(), realTotal)
                    }
                }
            }
            // 校验完整性
            if (realTotal > 0 && outputFile.length() < realTotal) {
                // Only a file shorter than realTotal fails. A longer file, or an unknown length,
                // counts as success.
                Result.Failed("下载不完整：${outputFile.length()}/$realTotal")
            } else {
                Result.Success
            }
        }
    }

    /**
     * Runs inside coroutineScope, so a chunk that throws cancels its sibling chunks and the
     * exception reaches the await below.
     */
    private suspend fun multiThreadDownload(
        url: String,
        outputFile: File,
        total: Long,
        threads: Int,
        onProgress: (Long, Long) -> Unit
    ): Result = coroutineScope {
        outputFile.parentFile?.mkdirs()
        // 预分配文件大小
        RandomAccessFile(outputFile, "rw").use { it.setLength(total) }

        val downloaded = AtomicLong(0L)
        // For example, total 1000 with 3 threads gives chunkSize 333 and ranges 0-332, 333-665 and
        // 666-999.
        val chunkSize = total / threads

        val jobs = (0 until threads).map { idx ->
            val start = idx * chunkSize
            // The last range runs to total - 1, so it absorbs the remainder left by integer
            // division.
            val end = if (idx == threads - 1) total - 1 else start + chunkSize - 1
            async(Dispatchers.IO) {
                downloadChunk(url, outputFile, start, end, downloaded, onProgress, total)
            }
        }
        try {
            // The first failing await throws, and any remaining chunks are cancelled in the catch.
            jobs.forEach { it.await() }
        } catch (e: Exception) {
            // 协程被取消或分块失败：尽力取消子任务，删掉预分配的文件（它的长度不代表已下载，
            // 否则下次单流续传会把它当成完整文件），再向上抛出，由 download() 映射为 Canceled / Failed
            jobs.forEach { runCatching { it.cancel() } }
            outputFile.delete()
            throw e
        }
        // The shared counter must reach total. A body that ends early leaves a gap in the
        // pre-sized file, which this check reports; the file is deleted for the same reason.
        if (downloaded.get() < total) {
            outputFile.delete()
            return@coroutineScope Result.Failed("多线程下载不完整：${downloaded.get()}/$total")
        }
        Result.Success
    }

    /**
     * Fetches one inclusive byte range and writes it at its offset, adding each buffer to the
     * counter shared by all chunks.
     */
    private suspend fun downloadChunk(
        url: String,
        outputFile: File,
        startByte: Long,
        endByte: Long,
        downloaded: AtomicLong,
        onProgress: (Long, Long) -> Unit,
        total: Long
    ) {
        val req = Request.Builder()
            .url(url)
            .header("Range", "bytes=$startByte-$endByte")
            .build()
        client.newCall(req).execute().use { resp ->
            if (resp.code != 206) {
                // Only a 206 is accepted, because the body is written starting at startByte and
                // must cover just this range.
                throw IOException("分块 HTTP ${resp.code}（期望 206）")
            }
            val input = resp.body?.byteStream() ?: throw IOException("响应体为空")
            input.use { ins ->
                RandomAccessFile(outputFile, "rw").use { raf ->
                    raf.seek(startByte)
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val n = ins.read(buf)
                        if (n <= 0) break
                        raf.write(buf, 0, n)
                        val now = downloaded.addAndGet(n.toLong())
                        // onProgress receives the summed count of all chunks and may be called
                        // from several IO threads at once.
                        onProgress(now, total)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Tag for the Log calls in download.
         */
        private const val TAG = "MultiThreadDownloader"
        private const val CHUNK = 64L * 1024
    }
}
