// Stand-in backend: the catalog (zhshop-api android/categories, app detail, my-status, like, reports,
// download records; the app lists are in stubs/Developer.kt) and the combined search of apps and forum posts.
package com.eltetor.zhshop.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

private fun app(call: Call): JsonObject = StandIn.store.find("apps", call.params["id"]!!) ?: fail(404, "应用不存在")

private fun published(): List<JsonObject> = StandIn.store.all("apps").filter { it.s("status") == "published" }

private fun liked(userId: String, appId: String): JsonObject? =
    StandIn.store.all("likes").firstOrNull { it.s("user_id") == userId && it.s("app_id") == appId }

/** Whether [keyword] occurs (case-insensitively) in any of the fields. */
private fun matches(keyword: String, vararg fields: String?) = fields.any { it?.contains(keyword, ignoreCase = true) == true }

fun StandIn.catalogRoutes() {
    route("GET", "/android/categories") { ok(store.all("categories")) }
    route("GET", "/android/apps/{id}") { call -> ok(app(call)) }
    route("GET", "/android/apps/{id}/my-status") { call ->
        val isLiked = liked(call.requireUser().s("id")!!, app(call).s("id")!!) != null
        ok(mapOf("is_liked" to isLiked, "is_favorited" to isLiked, "is_subscribed" to false))
    }
    route("POST", "/android/apps/{id}/like") { call ->
        val userId = call.requireUser().s("id")!!
        val app = app(call)
        synchronized(store) {
            if (liked(userId, app.s("id")!!) == null) {
                store.add("likes", JsonObject().apply { addProperty("user_id", userId); addProperty("app_id", app.s("id")) })
                app.addProperty("like_count", (app.get("like_count")?.asInt ?: 0) + 1)
            }
        }
        ok(mapOf("liked" to true, "like_count" to app.get("like_count").asInt), "已点赞")
    }
    route("DELETE", "/android/apps/{id}/like") { call ->
        val userId = call.requireUser().s("id")!!
        val app = app(call)
        synchronized(store) {
            liked(userId, app.s("id")!!)?.let {
                store.list("likes").remove(it)
                app.addProperty("like_count", (app.get("like_count")?.asInt ?: 1) - 1)
            }
        }
        ok(mapOf("liked" to false, "like_count" to (app.get("like_count")?.asInt ?: 0)), "已取消点赞")
    }
    route("POST", "/android/apps/{id}/reports") { call ->
        val app = app(call)
        val reason = call.str("reason")?.trim().orEmpty()
        if (reason.isEmpty()) fail(400, "请填写举报原因")
        store.add("reports", JsonObject().apply {
            addProperty("app_id", app.s("id"))
            addProperty("reason", reason)
            addProperty("user_id", call.userId)
        })
        ok(null, "举报已提交，我们会尽快处理")
    }
    route("POST", "/android/apps/{id}/download") { call ->
        val app = app(call)
        synchronized(store) { app.addProperty("download_count", (app.get("download_count")?.asInt ?: 0) + 1) }
        store.add("downloads", JsonObject().apply { addProperty("app_id", app.s("id")); addProperty("user_id", call.userId) })
        ok(null)
    }
    route("GET", "/search") { call ->
        val keyword = call.query["keyword"]?.trim().orEmpty()
        if (keyword.isEmpty()) fail(400, "请输入搜索关键词")
        val apps = published().filter {
            matches(keyword, it.s("name"), it.s("short_desc"), it.s("description"), it.s("developer_name"),
                it.s("package_name"), it.getAsJsonObject("uploader")?.s("username"))
        }
        val posts = store.all("forum_posts").filter { matches(keyword, it.s("title"), it.s("content")) }
        ok(JsonObject().apply {
            add("apps", JsonArray().apply { apps.forEach { add(it) } })
            addProperty("apps_total", apps.size)
            add("forum_posts", JsonArray().apply { posts.forEach { add(it) } })
            addProperty("posts_total", posts.size)
        })
    }
}
