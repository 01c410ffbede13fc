// Stand-in backend for the developer's side: the APK parser (service apk-parser, reads the uploaded
// file with `aapt dump badging`), object-storage signing (shop-api oss/sign) with the signed PUT and
// the public GET of stored objects, the uploader's app list, app upload, edit, unpublish/republish
// and version-update submission (kept in `version_updates`, status "pending", for the admin review).
package com.eltetor.zhshop.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID

private val ANDROID_VERSIONS = mapOf(21 to "5.0", 22 to "5.1", 23 to "6.0", 24 to "7.0", 25 to "7.1", 26 to "8.0",
    27 to "8.1", 28 to "9", 29 to "10", 30 to "11", 31 to "12", 32 to "12L", 33 to "13", 34 to "14", 35 to "15")

private fun readable(size: Long): String =
    if (size < 1024 * 1024) String.format("%.1f KB", size / 1024.0) else String.format("%.2f MB", size / (1024.0 * 1024.0))

/** The file parts of a multipart/form-data body: form name to (file name, bytes). */
private fun Call.fileParts(): Map<String, Pair<String, ByteArray>> {
    val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        ?.takeIf { it.isNotEmpty() } ?: fail(400, "需要 multipart/form-data")
    val latin = Charsets.ISO_8859_1
    return String(bytes, latin).split("--$boundary").mapNotNull { part ->
        val head = part.substringBefore("\r\n\r\n", "")
        val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        val body = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(latin)
        name to (String(fileName.toByteArray(latin), Charsets.UTF_8) to body)
    }.toMap()
}

/** Runs aapt; its exit code and output. */
private fun aapt(vararg args: String): Pair<Int, String> {
    val proc = ProcessBuilder("aapt", *args).redirectErrorStream(true).start()
    val out = proc.inputStream.readBytes().toString(Charsets.UTF_8)
    return proc.waitFor() to out
}

/** What `aapt dump badging` reads from the APK, in the parser's response fields. */
private fun parseApk(fileName: String, bytes: ByteArray): JsonObject {
    val apk = File.createTempFile("stand-in-upload", ".apk").apply { writeBytes(bytes); deleteOnExit() }
    val (exit, out) = aapt("dump", "badging", apk.path)
    val result = JsonObject().apply {
        addProperty("file_name", fileName)
        addProperty("file_size", bytes.size)
        addProperty("file_size_readable", readable(bytes.size.toLong()))
    }
    val pkg = out.lines().firstOrNull { it.startsWith("package:") }
    if (exit != 0 || pkg == null) {
        return result.apply {
            addProperty("success", false)
            addProperty("parse_success", false)
            addProperty("parse_error", "不是有效的 APK：" + out.lines().firstOrNull { it.isNotBlank() }.orEmpty())
        }
    }
    fun line(key: String) = Regex("(?m)^$key:'(.*)'$").find(out)?.groupValues?.get(1)
    fun attr(text: String, key: String) = Regex("$key='([^']*)'").find(text)?.groupValues?.get(1)
    val permissions = out.lines().filter { it.startsWith("uses-permission:") }.mapNotNull { attr(it, "name") }
    val minSdk = line("sdkVersion")?.toIntOrNull()
    val targetSdk = line("targetSdkVersion")?.toIntOrNull()
    return result.apply {
        addProperty("success", true)
        addProperty("parse_success", true)
        addProperty("package_name", attr(pkg, "name"))
        addProperty("version_name", attr(pkg, "versionName"))
        addProperty("version_code", attr(pkg, "versionCode")?.toLongOrNull())
        // 清单里直接写的文字标签 badging 不显示，从清单的 XML 树读
        addProperty("app_label", line("application-label")?.takeIf { it.isNotEmpty() }
            ?: Regex("android:label\\([^)]*\\)=\"([^\"]*)\"").find(aapt("dump", "xmltree", apk.path, "AndroidManifest.xml").second)
                ?.groupValues?.get(1))
        addProperty("min_sdk_version", minSdk)
        addProperty("target_sdk_version", targetSdk)
        addProperty("min_android_version", ANDROID_VERSIONS[minSdk])
        addProperty("target_android_version", ANDROID_VERSIONS[targetSdk])
        addProperty("debuggable", out.lines().any { it.startsWith("application-debuggable") })
        add("permissions", JsonArray().apply { permissions.forEach { add(it) } })
        addProperty("permissions_count", permissions.size)
    }
}

private fun uploaderId(app: JsonObject): String? = app.getAsJsonObject("uploader")?.s("user_id")

/** The app of the path, if the caller uploaded it (or is an admin). */
private fun Call.ownApp(): JsonObject {
    val user = requireUser()
    val app = StandIn.store.find("apps", params["id"]!!) ?: fail(404, "应用不存在")
    if (uploaderId(app) != user.s("id") && user.s("role") != "admin") fail(403, "只能管理自己上传的应用")
    return app
}

private fun category(id: String?): JsonObject =
    StandIn.store.find("categories", id.orEmpty())?.deepCopy() ?: fail(400, "分类不存在")

fun StandIn.developerRoutes() {
    route("POST", "/") { call ->
        if (call.service != "apk-parser") fail(404, "未找到接口 POST /")
        val (fileName, bytes) = call.fileParts()["apk"] ?: fail(400, "缺少 apk 文件")
        ok(parseApk(fileName, bytes))
    }

    // 签名直传：uploadUrl 带一次性 token，PUT 之后 publicUrl 可读取
    route("POST", "/oss/sign") { call ->
        val base = "http://${call.header("Host")}/functions/v1/${call.service}/oss/objects/"
        val items = JsonArray()
        for (el in call.json.getAsJsonArray("items") ?: fail(400, "缺少 items")) {
            val key = el.asJsonObject.s("key") ?: fail(400, "缺少 key")
            val obj = store.find("oss_objects", key) ?: store.add("oss_objects", JsonObject().apply { addProperty("id", key) })
            val token = UUID.randomUUID().toString()
            obj.addProperty("token", token)
            obj.addProperty("content_type", el.asJsonObject.s("contentType"))
            val url = base + URLEncoder.encode(key, Charsets.UTF_8)
            items.add(JsonObject().apply {
                addProperty("key", key)
                addProperty("contentType", obj.s("content_type"))
                addProperty("uploadUrl", "$url?token=$token")
                addProperty("publicUrl", url)
            })
        }
        ok(JsonObject().apply { add("items", items) })
    }
    route("PUT", "/oss/objects/{key}") { call ->
        val obj = store.find("oss_objects", call.params["key"]!!)
        if (obj == null || obj.s("token") != call.query["token"]) fail(403, "签名无效")
        obj.remove("token")
        obj.addProperty("b64", Base64.getEncoder().encodeToString(call.bytes))
        Reply(200, ByteArray(0))
    }
    route("GET", "/oss/objects/{key}") { call ->
        val obj = store.find("oss_objects", call.params["key"]!!)?.takeIf { it.has("b64") } ?: fail(404, "对象不存在")
        Reply(200, Base64.getDecoder().decode(obj.s("b64")), obj.s("content_type") ?: "application/octet-stream")
    }

    // 列表：只列已上架的；status=all 时再加上调用者自己上传的其他状态的应用
    route("GET", "/android/apps") { call ->
        val category = call.query["category_id"]?.takeIf { it.isNotBlank() }
        val uploader = call.query["uploader_id"]?.takeIf { it.isNotBlank() }
        val mine = call.query["status"] == "all"
        ok(page(store.all("apps").filter {
            (it.s("status") == "published" || (mine && uploaderId(it) == call.userId)) &&
                (category == null || it.getAsJsonObject("category")?.s("id") == category) &&
                (uploader == null || uploaderId(it) == uploader)
        }, call))
    }

    route("POST", "/android/apps") { call ->
        val user = call.requireUser()
        val body = call.json
        if (body.s("name").isNullOrBlank()) fail(400, "请填写应用名称")
        if (body.s("package_url").isNullOrBlank()) fail(400, "缺少安装包")
        val app = body.deepCopy().apply {
            listOf("id", "versions", "download_count", "avg_rating", "rating_count").forEach { remove(it) }
            add("category", category(body.getAsJsonObject("category")?.s("id")))
            addProperty("status", "pending")
            add("uploader", JsonObject().apply { addProperty("user_id", user.s("id")); addProperty("username", user.s("username")) })
            addProperty("created_at", now())
            addProperty("updated_at", now())
        }
        app.addProperty("id", store.nextId("a"))
        store.add("apps", app)
        ok(mapOf("id" to app.s("id"), "name" to app.s("name"), "version" to app.s("version"), "status" to "pending"),
            "已提交，等待审核")
    }

    route("PUT", "/android/apps/{id}") { call ->
        val app = call.ownApp()
        for ((key, value) in call.json.entrySet()) {
            if (value.isJsonNull) continue
            if (key == "category_id") app.add("category", category(value.asString)) else app.add(key, value)
        }
        if (app.s("name").isNullOrBlank()) fail(400, "应用名称不能为空")
        app.addProperty("updated_at", now())
        ok(mapOf("id" to app.s("id"), "name" to app.s("name"), "message" to "应用信息已更新"), "应用信息已更新")
    }

    route("POST", "/android/apps/{id}/unpublish") { call ->
        val app = call.ownApp()
        if (app.s("status") == "unpublished") fail(409, "应用已是下架状态")
        app.addProperty("status", "unpublished")
        ok(null, "应用已下架")
    }

    route("POST", "/android/apps/{id}/republish") { call ->
        val app = call.ownApp()
        if (app.s("status") != "unpublished" && app.s("status") != "rejected") fail(409, "应用未下架")
        app.addProperty("status", "pending")
        ok(null, "已提交重新上架申请，等待审核")
    }

    route("POST", "/android/apps/{id}/update") { call ->
        val app = call.ownApp()
        val body = call.json
        val version = body.s("version_number")?.takeIf { it.isNotBlank() } ?: fail(400, "请填写版本号")
        val apkUrl = body.s("apk_url")?.takeIf { it.isNotBlank() } ?: fail(400, "缺少安装包")
        val meta = body.getAsJsonObject("apk_metadata")
        val size = body.get("package_size")?.takeIf { !it.isJsonNull }?.asLong
        val update = store.add("version_updates", JsonObject().apply {
            addProperty("id", store.nextId("vu"))
            addProperty("app_id", app.s("id"))
            addProperty("version_number", version)
            add("version_code", meta?.get("version_code"))
            addProperty("changelog", body.s("changelog"))
            addProperty("apk_url", apkUrl)
            addProperty("package_size", size)
            addProperty("file_size_readable", size?.let { readable(it) })
            add("apk_metadata", meta)
            addProperty("status", "pending")
            addProperty("submitted_by", call.userId)
        })
        ok(mapOf("version_id" to update.s("id"), "message" to "新版本已提交，等待审核"), "新版本已提交，等待审核")
    }
}
