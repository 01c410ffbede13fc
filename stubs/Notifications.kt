// Stand-in backend: notifications per account (§8: notifications?status=all|unread,
// update-notifications, notifications/read-all) and the functions other stand-in parts call
// to create them (a reply to the user's post, an approved version of an app the user has, …).
package com.eltetor.zhshop.stub

import com.google.gson.JsonObject

/** Creates an ordinary notification (type reply|like|favorite|system|…) for [userId]. */
fun StandIn.notifyUser(userId: String, type: String, title: String, content: String?): JsonObject =
    store.add("notifications", JsonObject().apply {
        addProperty("user_id", userId)
        addProperty("type", type)
        addProperty("title", title)
        addProperty("content", content)
        addProperty("is_read", false)
    })

/** Tells [userId], who has app [appId], that its version [newVersion] was approved. */
fun StandIn.notifyUpdate(userId: String, appId: String, newVersion: String, updateNotes: String?): JsonObject =
    store.add("update_notifications", JsonObject().apply {
        addProperty("user_id", userId)
        addProperty("app_id", appId)
        addProperty("new_version", newVersion)
        addProperty("update_notes", updateNotes)
        addProperty("is_read", false)
    })

private fun StandIn.mine(collection: String, call: Call): List<JsonObject> {
    val userId = call.requireUser().s("id")
    return store.all(collection).filter { it.s("user_id") == userId }.sortedByDescending { it.s("created_at") }
}

fun StandIn.notificationRoutes() {
    route("GET", "/notifications") { call ->
        val unreadOnly = call.query["status"] == "unread"
        ok(page(mine("notifications", call).filter { !unreadOnly || !it.get("is_read").asBoolean }, call))
    }
    route("GET", "/update-notifications") { call ->
        ok(page(mine("update_notifications", call).map { n ->
            val app = store.find("apps", n.s("app_id")!!)
            n.deepCopy().apply {
                add("app", JsonObject().apply {
                    addProperty("id", n.s("app_id"))
                    addProperty("name", app?.s("name"))
                    addProperty("icon_url", app?.s("icon_url"))
                })
            }
        }, call))
    }
    // 「全部标记已读」：常规通知与更新提醒一起标记（界面上两类同时变为已读）
    route("POST", "/notifications/read-all") { call ->
        val updated = (mine("notifications", call) + mine("update_notifications", call)).filter { !it.get("is_read").asBoolean }
        updated.forEach { it.addProperty("is_read", true) }
        ok(JsonObject().apply { addProperty("updated", updated.size) }, "已全部标记为已读")
    }
}
