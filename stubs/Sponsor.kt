// Stand-in backend: sponsoring (POST /sponsor/apply, GET /sponsor/my-applications, the admin's
// POST /admin/sponsor/applications/{id}/review); the payment screenshot is first uploaded to the
// common-data store (stubs/Forum.kt).
package com.eltetor.zhshop.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun StandIn.sponsorRoutes() {
    route("POST", "/sponsor/apply") { call ->
        val user = call.requireUser()
        val amount = call.json.get("amount")?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
        if (amount <= 0) fail(400, "金额必须大于 0")
        val image = call.str("payment_image_url").orEmpty()
        if (store.find("common_data", image.removePrefix("common-data://")) == null) fail(400, "请上传支付截图")
        val item = store.add("sponsor_applications", JsonObject().apply {
            addProperty("user_id", user.s("id"))
            addProperty("username", user.s("username"))
            addProperty("amount", amount)
            addProperty("message", call.str("message"))
            addProperty("payment_image_url", image)
            addProperty("status", "pending")
        })
        ok(item, "赞助申请已提交")
    }
    // 普通用户看到自己的申请；管理员在同一页面审核，看到全部申请
    route("GET", "/sponsor/my-applications") { call ->
        val user = call.requireUser()
        val mine = store.all("sponsor_applications")
            .filter { user.s("role") == "admin" || it.s("user_id") == user.s("id") }
            .sortedByDescending { it.s("created_at") }
        ok(JsonArray().apply { mine.forEach { add(it) } })
    }
    route("POST", "/admin/sponsor/applications/{id}/review") { call ->
        val admin = call.requireAdmin()
        val item = store.find("sponsor_applications", call.params["id"]!!) ?: fail(404, "赞助申请不存在")
        item.addProperty("status", when (call.str("action")) {
            "approve" -> "approved"
            "reject" -> "rejected"
            else -> fail(400, "未知的审核操作")
        })
        item.addProperty("note", call.str("note"))
        item.addProperty("reviewed_by", admin.s("id"))
        item.addProperty("reviewed_at", now())
        ok(item, "审核成功")
    }
}
