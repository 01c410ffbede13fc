// Stand-in backend: the admin's review of version updates (GET /admin/version-updates,
// POST /admin/versions/{id}/review) and the rejected-apps square (GET /rejected-apps).
package com.eltetor.zhshop.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun StandIn.reviewRoutes() {
    route("GET", "/admin/version-updates") { call ->
        call.requireAdmin()
        val status = call.query["status"] ?: "pending"
        val items = store.all("version_updates").filter { it.s("status") == status }
            .sortedByDescending { it.s("created_at") }
            .map { update ->
                update.deepCopy().apply {
                    store.find("apps", update.s("app_id").orEmpty())?.let { app ->
                        add("app", JsonObject().apply {
                            addProperty("name", app.s("name"))
                            addProperty("icon_url", app.s("icon_url"))
                            addProperty("version", app.s("version"))
                        })
                    }
                }
            }
        ok(page(items, call))
    }
    route("POST", "/admin/versions/{id}/review") { call ->
        val admin = call.requireAdmin()
        val update = store.find("version_updates", call.params["id"]!!) ?: fail(404, "版本更新不存在")
        if (update.s("status") != "pending") fail(409, "该版本更新已审核")
        update.addProperty("reviewed_by", admin.s("id"))
        update.addProperty("reviewed_at", now())
        when (call.str("action")) {
            "approve" -> {
                update.addProperty("status", "approved")
                // 通过后新版本替换应用的当前版本
                val app = store.find("apps", update.s("app_id").orEmpty()) ?: fail(404, "应用不存在")
                app.addProperty("version", update.s("version_number"))
                app.add("version_code", update.get("version_code"))
                app.add("package_size", update.get("package_size"))
                app.addProperty("updated_at", now())
                val versions = JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", update.s("id"))
                        addProperty("version", update.s("version_number"))
                        add("version_code", update.get("version_code"))
                        addProperty("changelog", update.s("changelog"))
                        addProperty("created_at", update.s("reviewed_at"))
                        addProperty("status", "approved")
                    })
                    app.getAsJsonArray("versions")?.forEach { add(it) }
                }
                app.add("versions", versions)
                // 下载过该应用的用户收到更新通知
                store.all("downloads").filter { it.s("app_id") == app.s("id") }.mapNotNull { it.s("user_id") }.distinct()
                    .forEach { notifyUpdate(it, app.s("id")!!, update.s("version_number").orEmpty(), update.s("changelog")) }
                ok(null, "版本已通过审核并上架")
            }
            "reject" -> {
                update.addProperty("status", "rejected")
                update.addProperty("reject_reason", call.str("reject_reason"))
                ok(null, "已拒绝该版本更新")
            }
            else -> fail(400, "未知的审核操作")
        }
    }
    route("GET", "/rejected-apps") { call ->
        ok(page(store.all("rejected_apps").sortedByDescending { it.s("created_at") }, call))
    }
}
