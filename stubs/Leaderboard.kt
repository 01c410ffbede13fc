// Stand-in backend: the user leaderboards (GET /leaderboard/{type}: upload = apps per uploader,
// review = version updates each admin reviewed, sponsor = approved sponsor amounts) and the
// admin's annotation shown beside a user in every ranking (POST /admin/leaderboard/annotation).
package com.eltetor.zhshop.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun StandIn.leaderboardRoutes() {
    route("GET", "/leaderboard/{type}") { call ->
        // 每位用户的指标：用户 id → 数值
        val metrics: Map<String, Double> = when (call.params["type"]) {
            "upload" -> store.all("apps").mapNotNull { it.getAsJsonObject("uploader")?.s("user_id") }
                .groupingBy { it }.eachCount().mapValues { it.value.toDouble() }
            "review" -> store.all("version_updates").mapNotNull { it.s("reviewed_by") }
                .groupingBy { it }.eachCount().mapValues { it.value.toDouble() }
            "sponsor" -> store.all("sponsor_applications").filter { it.s("status") == "approved" }
                .groupBy { it.s("user_id").orEmpty() }.mapValues { (_, list) -> list.sumOf { it.get("amount").asDouble } }
            else -> fail(400, "未知的榜单类型")
        }
        val ranked = metrics.entries.sortedByDescending { it.value }.take(call.int("limit", 100))
        ok(JsonArray().apply {
            ranked.forEachIndexed { i, (userId, metric) ->
                val user = store.find("users", userId)
                add(JsonObject().apply {
                    addProperty("rank", i + 1)
                    addProperty("user_id", userId)
                    addProperty("username", user?.s("username"))
                    addProperty("avatar_url", user?.s("avatar_url"))
                    addProperty("metric", metric)
                    addProperty("note", store.find("leaderboard_notes", userId)?.s("note"))
                })
            }
        })
    }
    route("POST", "/admin/leaderboard/annotation") { call ->
        call.requireAdmin()
        val userId = call.str("user_id").orEmpty()
        store.find("users", userId) ?: fail(404, "用户不存在")
        val note = call.str("note").orEmpty().trim()
        if (note.length > 1000) fail(400, "注释最多 1000 字")
        // 空注释表示清除
        store.list("leaderboard_notes").remove(store.find("leaderboard_notes", userId))
        if (note.isNotEmpty()) store.add("leaderboard_notes", JsonObject().apply {
            addProperty("id", userId)
            addProperty("note", note)
        })
        ok(null, "注释已更新")
    }
}
