// Stand-in backend: APK downloads (GET and HEAD android/apps/{id}/download and
// android/apps/{id}/versions/{versionId}/download), serving the bytes of the small APK the build makes
// with aapt (target/stand-in.apk), with single byte ranges (206 + Content-Range, 416) as
// MultiThreadDownloader asks. No sign-in needed: the system DownloadManager sends no token either.
package com.eltetor.zhshop.stub

import java.io.File

/** The APK every download serves. */
val standInApk = File("target/stand-in.apk")

fun StandIn.downloadRoutes() {
    route("GET", "/android/apps/{id}/download") { call -> serveApk(call, call.params["id"]!!, null) }
    route("GET", "/android/apps/{id}/versions/{versionId}/download") { call ->
        serveApk(call, call.params["id"]!!, call.params["versionId"])
    }
}

private fun serveApk(call: Call, appId: String, versionId: String?): Reply {
    val app = StandIn.store.find("apps", appId) ?: fail(404, "应用不存在")
    val versionIds = app.getAsJsonArray("versions")?.map { it.asJsonObject.s("id") }.orEmpty()
    if (versionId != null && versionId !in versionIds) fail(404, "版本不存在")
    val bytes = standInApk.readBytes()
    val type = "application/vnd.android.package-archive"
    val range = call.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        ?: return Reply(200, bytes, type, mapOf("Accept-Ranges" to "bytes", "Content-Length" to "${bytes.size}"))
    val (from, to) = range.destructured
    // "bytes=-n" asks for the last n bytes
    val start = if (from.isEmpty()) (bytes.size - (to.toLongOrNull() ?: 0)).coerceAtLeast(0) else from.toLong()
    val end = if (from.isEmpty() || to.isEmpty()) bytes.size - 1L else minOf(to.toLong(), bytes.size - 1L)
    if (start >= bytes.size || start > end) {
        return Reply(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */${bytes.size}"))
    }
    val part = bytes.copyOfRange(start.toInt(), end.toInt() + 1)
    return Reply(206, part, type, mapOf(
        "Accept-Ranges" to "bytes",
        "Content-Range" to "bytes $start-$end/${bytes.size}",
        "Content-Length" to "${part.size}"
    ))
}
