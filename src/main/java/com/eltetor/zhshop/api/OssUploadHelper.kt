/*
 * Copies a picked file into the app cache, asks a signing endpoint for direct-upload URLs, and
 * then PUTs files to those URLs. The usual order is uriToTempFile to get a readable local File,
 * then requestOssSign with (key, contentType) pairs, then uploadFileToOss or
 * uploadFileToOssDetailed for each returned SignItem using its uploadUrl and contentType.
 * requestOssSign throws RuntimeException on any failure, while the upload methods catch errors and
 * report them through UploadResult. The object keeps no shared mutable state, and each upload
 * builds its own OkHttp client.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object OssUploadHelper {

    /**
     * statusCode is the HTTP code of the last response received, or 0 if every attempt failed
     * before any response came back. errorMessage is set only on failure.
     */
    data class UploadResult(val isSuccess: Boolean, val statusCode: Int = 0, val errorMessage: String? = null)

    /**
     * Returns a non-empty copy in context.cacheDir, or null. The caller owns the returned file and
     * must delete it. The suffix defaults to ".apk" whatever the source type is.
     */
    fun uriToTempFile(context: Context, uri: Uri, prefix: String = "upload", suffix: String = ".apk"): File? {
        try {
            val path = uri.path
            // Direct path: used for file: URIs or paths under /storage. It is skipped when the
            // file is missing, unreadable or empty, and then the resolver path below is tried.
            if (uri.scheme.equals("file", true) || (path != null && path.startsWith("/storage"))) {
                if (!path.isNullOrBlank()) {
                    val srcFile = File(path)
                    if (srcFile.exists() && srcFile.canRead() && srcFile.length() > 0) {
                        // The millisecond timestamp keeps repeated copies with the same prefix
                        // from overwriting each other, unless two copies start in the same
                        // millisecond.
                        val destFile = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}${suffix}")
                        FileInputStream(srcFile).use { input ->
                            FileOutputStream(destFile).use { output ->
                                input.copyTo(output, bufferSize = 65536)
                            }
                        }
                        if (destFile.exists() && destFile.length() > 0) return destFile
                    }
                }
            }
        } catch (e: Throwable) {
            // An exception in the direct path returns null at once, so the resolver fallback below
            // is not tried in that case.
            android.util.Log.e("OssUploadHelper", "uriToTempFile 异常: ${e.message}", e)
            return null
        }
        /**
         * Resolver path: used for content URIs and for any direct copy that did not produce a
         * non-empty file.
         */
        val destFile = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}${suffix}")
        // Copy through a file descriptor first; fall back to the content stream if that yields nothing
        val copied = try {
            // When openFileDescriptor returns null, the comparison with null makes copied false
            // and the stream fallback runs.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { input ->
                    FileOutputStream(destFile).use { output ->
                        val buffer = ByteArray(65536); var len: Int
                        while (input.read(buffer).also { len = it } != -1) output.write(buffer, 0, len)
                        output.flush(); true
                    }
                }
            } != null && destFile.exists() && destFile.length() > 0
        } catch (e: Throwable) { false }
        /**
         * FileOutputStream truncates destFile, so bytes left over from a partial descriptor copy
         * do not mix with the stream copy.
         */
        if (!copied) {
            try {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(destFile).use { output -> input.copyTo(output, bufferSize = 65536) }
                }
            } catch (e: Throwable) {
                android.util.Log.e("OssUploadHelper", "uriToTempFile 异常: ${e.message}", e)
                return null
            }
        }
        /**
         * An empty source or a null openInputStream result ends here as null.
         */
        return if (destFile.exists() && destFile.length() > 0) destFile else null
    }

    data class SignItem(
        val key: String,
        val uploadUrl: String,
        val publicUrl: String,
        val contentType: String = "application/octet-stream"
    )

    /**
     * Sends {"items":[{"key","contentType"}...]} to the sign endpoint and maps every sign-like
     * object found anywhere in the reply to a SignItem. The result order follows the reply, not
     * the request.
     */
    fun requestOssSign(context: Context, items: List<Pair<String, String>>): List<SignItem> {
        val url = "${NetworkClient.OSS_SIGN_BASE_URL}/oss/sign"
        val body = JsonObject()
        val itemArray = JsonArray().apply {
            for ((key, contentType) in items) {
                add(JsonObject().apply { addProperty("key", key); addProperty("contentType", contentType) })
            }
        }
        body.add("items", itemArray)
        val request = Request.Builder().url(url)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val client = NetworkClient.getClient(context)
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw RuntimeException("获取 OSS 凭证失败 HTTP ${response.code}: ${response.body?.string()}")
            val responseBody = response.body?.string()
            // A null or non-object body fails here, because an empty string does not parse to a
            // JsonObject.
            val root = runCatching { JsonParser.parseString(responseBody ?: "").asJsonObject }
                .getOrNull() ?: throw RuntimeException("无法解析 OSS 签名响应 (非 JSON 格式)")
            val entries = deepCollectSignItems(root)
            if (entries.isEmpty()) throw RuntimeException("获取 OSS 凭证失败：未解析到有效的签名凭证项")
            // A missing key falls back to the parent JSON key the object was found under. For
            // example, {"data":{"a.apk":{"uploadUrl":"u"}}} gives key "a.apk". Entries with a
            // blank upload URL are dropped, and the call throws if none are left.
            return entries.mapNotNull { (path, obj) ->
                val keyVal = obj.get("key")?.takeIf { !it.isJsonNull }?.asString
                    ?: path
                val ctVal = obj.get("contentType")?.takeIf { !it.isJsonNull }?.asString
                    ?: obj.get("content_type")?.takeIf { !it.isJsonNull }?.asString
                    ?: "application/octet-stream"
                val urlVal = obj.get("uploadUrl")?.takeIf { !it.isJsonNull }?.asString
                    ?: obj.get("upload_url")?.takeIf { !it.isJsonNull }?.asString ?: ""
                val pubVal = obj.get("publicUrl")?.takeIf { !it.isJsonNull }?.asString
                    ?: obj.get("public_url")?.takeIf { !it.isJsonNull }?.asString ?: ""
                if (urlVal.isBlank()) null
                else SignItem(keyVal, urlVal, pubVal, ctVal)
            }.ifEmpty { throw RuntimeException("解析 OSS 签名失败：直传 URL 为空") }
        }
    }

    // Walks the whole response and collects every object that looks like a sign item, paired with its parent key
    private fun deepCollectSignItems(root: JsonObject): List<Pair<String, JsonObject>> {
        val result = mutableListOf<Pair<String, JsonObject>>()
        // path carries the name of the nearest enclosing property, so the root object itself has
        // path "".
        fun scan(el: com.google.gson.JsonElement, path: String = "") {
            when {
                el.isJsonObject -> {
                    val obj = el.asJsonObject
                    // A matching object is taken whole and its children are not scanned, so nested
                    // matches inside it are ignored.
                    if (looksLikeSignItem(obj)) { result.add(path to obj); return }
                    for ((k, v) in obj.entrySet()) {
                        when {
                            // Matching array elements are tagged with the array's property name,
                            // and non-matching elements are scanned under that same name.
                            v.isJsonArray -> { for (item in v.asJsonArray) { if (item.isJsonObject && looksLikeSignItem(item.asJsonObject)) result.add(k to item.asJsonObject) else scan(item, k) } }
                            v.isJsonObject -> scan(v, k)
                        }
                    }
                }
                el.isJsonArray -> for (item in el.asJsonArray) scan(item, path)
            }
        }
        scan(root)
        return result
    }

    /**
     * An object needs an upload URL in either naming style and at least one of publicUrl,
     * public_url or key.
     */
    private fun looksLikeSignItem(obj: JsonObject): Boolean =
        (obj.has("uploadUrl") || obj.has("upload_url")) && (obj.has("publicUrl") || obj.has("public_url") || obj.has("key"))

    fun uploadFileToOss(file: File, uploadUrl: String, contentType: String = "application/octet-stream"): Boolean {
        return uploadFileToOssDetailed(file, uploadUrl, contentType).isSuccess
    }

    /**
     * Tries each candidate content type up to twice and returns on the first 2xx response. With
     * contentType "image/png" and file "x.apk", the candidates are image/png, none,
     * application/octet-stream and the APK type, so at most 8 PUTs are sent.
     */
    fun uploadFileToOssDetailed(file: File, uploadUrl: String, contentType: String = "application/octet-stream"): UploadResult {
        val ossClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.MINUTES)
            .readTimeout(60, TimeUnit.SECONDS).retryOnConnectionFailure(true).build()
        // Content types tried in order (null sends no explicit type), each with up to two attempts
        val candidates = mutableListOf<String?>()
        if (contentType.isNotBlank()) candidates.add(contentType)
        // null means the request carries no Content-Type header and the body has no media type.
        candidates.add(null)
        // These duplicate checks stop the same type from being tried twice when the caller already
        // passed it.
        if (!candidates.contains("application/octet-stream")) candidates.add("application/octet-stream")
        if (file.name.endsWith(".apk", true) && !candidates.contains("application/vnd.android.package-archive"))
            candidates.add("application/vnd.android.package-archive")
        var lastError: String? = null; var lastCode = 0
        for (mediaType in candidates) {
            for (attempt in 1..2) {
                try {
                    val mt: okhttp3.MediaType? = if (mediaType != null) mediaType.toMediaType() else null
                    val rb = file.asRequestBody(mt)
                    val req = Request.Builder().url(uploadUrl)
                        .let { b -> if (mediaType != null) b.header("Content-Type", mediaType) else b }
                        .put(rb).build()
                    val result = ossClient.newCall(req).execute().use { resp ->
                        lastCode = resp.code
                        // For OkHttp, isSuccessful already means a code of 200 to 299, so the
                        // second test repeats the first.
                        if (!resp.isSuccessful && resp.code !in 200..299) {
                            val xmlBody = resp.body?.string() ?: ""
                            lastError = "OSS 直传响应 HTTP ${resp.code}: ${parseOssErrorXml(xmlBody)}"
                            android.util.Log.e("OssUploadHelper", "OSS upload (ct=$mediaType, attempt=$attempt) failed: $lastError")
                            return@use null
                        }
                        UploadResult(true, resp.code)
                    }
                    // A null result means the server rejected the upload, and the loop goes on to
                    // the next attempt.
                    if (result != null) return result
                } catch (e: Throwable) {
                    lastError = "OSS 直传网络异常: ${e.javaClass.simpleName} ${e.message}"
                    android.util.Log.e("OssUploadHelper", "OSS upload (ct=$mediaType, attempt=$attempt) exception", e)
                }
                // The wait is 500 ms between the two attempts of a type, with no wait before
                // moving to the next type.
                if (attempt < 2) { try { Thread.sleep(attempt.toLong() * 500L) } catch (_: Throwable) {} }
            }
        }
        // Reports the code and message from the last failing attempt, which may differ from the
        // first failure.
        return UploadResult(false, lastCode, lastError ?: "未知直传错误")
    }

    /**
     * Pulls the first Code and Message tags from an XML error body and joins them as "code:
     * message". If neither is found, it falls back to the first 300 characters of the body.
     */
    private fun parseOssErrorXml(xml: String): String {
        if (xml.isBlank()) return "空响应"
        return try {
            val code = Regex("<Code>(.*?)</Code>").find(xml)?.groupValues?.get(1)
            val msg = Regex("<Message>(.*?)</Message>").find(xml)?.groupValues?.get(1)
            val parts = listOfNotNull(code, msg).joinToString(": ")
            // When only one tag matches, parts contains just that value with no separator.
            if (code != null || msg != null) parts else xml.take(300)
        } catch (e: Throwable) { xml.take(300) }
    }
}
