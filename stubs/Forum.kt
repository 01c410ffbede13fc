// Stand-in backend: the forum of zhshop-api (boards, posts, replies) and the common-data records its
// editor uploads images to (object-storage signing is in stubs/Developer.kt).
package com.eltetor.zhshop.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID

/** A user as a post or reply names its author. */
private fun StandIn.authorOf(userId: String?): JsonObject? = store.find("users", userId.orEmpty())?.let { u ->
    JsonObject().apply {
        addProperty("id", u.s("id"))
        addProperty("username", u.s("username"))
        addProperty("avatar_url", u.s("avatar_url"))
    }
}

/** A post as the app reads it: board (also as category), author, linked apps and the live reply count. */
private fun StandIn.postOut(post: JsonObject): JsonObject = post.deepCopy().apply {
    val board = store.find("forum_boards", post.s("board_id").orEmpty())?.let { b ->
        JsonObject().apply { addProperty("id", b.s("id")); addProperty("name", b.s("name")) }
    }
    add("board", board)
    add("category", board)
    add("author", authorOf(post.s("author_id")))
    addProperty("author_name", get("author")?.takeIf { it.isJsonObject }?.asJsonObject?.s("username"))
    add("apps", JsonArray().apply { post.getAsJsonArray("app_ids")?.forEach { id -> store.find("apps", id.asString)?.let { add(it) } } })
    addProperty("reply_count", store.all("forum_replies").count { it.s("post_id") == post.s("id") })
}

private fun StandIn.replyOut(reply: JsonObject): JsonObject = reply.deepCopy().apply {
    add("author", authorOf(reply.s("author_id")))
    addProperty("author_name", get("author")?.takeIf { it.isJsonObject }?.asJsonObject?.s("username"))
}

private fun StandIn.postOf(call: Call): JsonObject = store.find("forum_posts", call.params["id"]!!) ?: fail(404, "帖子不存在")

fun StandIn.forumRoutes() {
    route("GET", "/forum/boards") { ok(store.list("forum_boards")) }
    route("GET", "/forum/posts") { call ->
        val boardId = call.query["board_id"]
        val posts = store.all("forum_posts").filter { boardId == null || it.s("board_id") == boardId }
            .sortedByDescending { it.s("created_at") }
        ok(page(posts.map { postOut(it) }, call))
    }
    route("GET", "/forum/posts/{id}") { call ->
        val post = postOf(call)
        post.addProperty("view_count", (post.get("view_count")?.asInt ?: 0) + 1)
        ok(postOut(post))
    }
    route("POST", "/forum/posts") { call ->
        val user = call.requireUser()
        val title = call.str("title")?.trim().orEmpty()
        val content = call.str("content")?.trim().orEmpty()
        if (title.isEmpty() || content.isEmpty()) fail(400, "标题和内容不能为空")
        val boardId = call.str("board_id").orEmpty()
        if (store.find("forum_boards", boardId) == null) fail(400, "版块不存在")
        val post = store.add("forum_posts", JsonObject().apply {
            addProperty("board_id", boardId)
            addProperty("author_id", user.s("id"))
            addProperty("title", title)
            addProperty("content", content)
            call.str("nickname")?.takeIf { it.isNotBlank() }?.let { addProperty("nickname", it) }
            add("image_urls", call.json.getAsJsonArray("image_urls") ?: JsonArray())
            addProperty("view_count", 0)
        })
        ok(postOut(post), "发布成功")
    }
    route("GET", "/forum/posts/{id}/replies") { call ->
        val id = postOf(call).s("id")
        val replies = store.all("forum_replies").filter { it.s("post_id") == id }.sortedBy { it.s("created_at") }
        ok(page(replies.map { replyOut(it) }, call))
    }
    route("POST", "/forum/posts/{id}/replies") { call ->
        val user = call.requireUser()
        val post = postOf(call)
        val content = call.str("content")?.trim().orEmpty()
        if (content.isEmpty()) fail(400, "回复内容不能为空")
        val reply = store.add("forum_replies", JsonObject().apply {
            addProperty("post_id", post.s("id"))
            addProperty("author_id", user.s("id"))
            addProperty("content", content)
            call.str("nickname")?.takeIf { it.isNotBlank() }?.let { addProperty("nickname", it) }
        })
        post.s("author_id")?.takeIf { it != user.s("id") }?.let {
            notifyUser(it, "reply", "有人回复了你的帖子", "${user.s("username")}：$content")
        }
        ok(replyOut(reply), "回复成功")
    }

    route("POST", "/common-data") { call ->
        val content = call.json.get("data_content") ?: fail(400, "缺少 data_content")
        val record = store.add("common_data", JsonObject().apply {
            addProperty("data_type", call.str("data_type") ?: "json")
            add("data_content", content)
            addProperty("reason", call.str("reason"))
            addProperty("user_id", call.userId)
        })
        ok(JsonObject().apply { addProperty("data_id", record.s("id")) }, "已保存")
    }
    route("GET", "/common-data/{id}") { call ->
        val record = store.find("common_data", call.params["id"]!!) ?: fail(404, "数据不存在")
        ok(JsonObject().apply {
            addProperty("data_type", record.s("data_type"))
            add("data_content", record.get("data_content"))
        })
    }
}
