// Stand-in backend: the home screen's data (zhshop-api pulse, the plain first-page app list at the
// root /apps the home falls back to, announcements, the visitor count, banner ads). The leaderboard
// preview is served by stubs/Leaderboard.kt and the update check by stubs/Updates.kt. It also keeps
// the security reports the start's integrity spot check sends (security/report).
package com.eltetor.zhshop.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Duration
import java.time.Instant

private fun published(): List<JsonObject> = StandIn.store.all("apps").filter { it.s("status") == "published" }

private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

fun StandIn.homeRoutes() {
    route("GET", "/pulse") {
        val apps = published()
        val weekAgo = Instant.now().minus(Duration.ofDays(7))
        // 本周流行：近 7 天的下载记录按应用计数
        val weekly = store.all("downloads").filter { Instant.parse(it.s("created_at")).isAfter(weekAgo) }
            .groupingBy { it.s("app_id") }.eachCount()
        ok(JsonObject().apply {
            add("totals", JsonObject().apply {
                addProperty("apps", apps.size)
                addProperty("users", store.all("users").size)
                addProperty("downloads", apps.sumOf { it.get("download_count")?.asInt ?: 0 })
                addProperty("forum_posts", store.all("forum_posts").size)
            })
            add("top_downloads", array(apps.sortedByDescending { it.get("download_count")?.asInt ?: 0 }.take(5)))
            add("recently_added", array(apps.sortedByDescending { it.s("created_at") }.take(5)))
            add("trending_this_week", array(apps.filter { weekly.containsKey(it.s("id")) }
                .sortedByDescending { weekly[it.s("id")] }.take(5)))
        })
    }
    route("GET", "/apps") { call -> ok(page(published().sortedByDescending { it.s("created_at") }, call)) }
    route("GET", "/announcements") { ok(store.all("announcements").sortedByDescending { it.s("created_at") }) }
    route("POST", "/visitors") { call ->
        store.add("visitors", JsonObject().apply { addProperty("user_id", call.userId) })
        ok(mapOf("total" to store.all("visitors").size))
    }
    route("GET", "/android/ads") { call ->
        val position = call.query["position"]
        ok(store.all("ads").filter { position == null || it.s("position") == position }
            .sortedBy { it.get("sort_order").asInt })
    }
    route("POST", "/security/report") { call ->
        store.add("security_reports", call.json.deepCopy().apply { addProperty("user_id", call.userId) })
        ok(null)
    }
}
