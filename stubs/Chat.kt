// Stand-in for chat (zhshop-api /chat/...): the signed-in user's conversations, a direct
// conversation got or created between two accounts, messages (text, link, image, file), the files
// sent in a conversation, and presence. Each member has a read position; the messages of others
// after it are that member's unread count, and reading a conversation's messages moves it to the end.
// For a direct conversation owner_id, name and display_name are the other party's, as the app reads
// them (presence, grouping in the list, finding an existing chat). is_from_me is left to the app,
// which compares sender_id with the token's sub.
package com.eltetor.zhshop.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

private fun members(conv: JsonObject): List<String> = conv.getAsJsonArray("member_ids").map { it.asString }

private fun messagesOf(conv: JsonObject): List<JsonObject> =
    StandIn.store.all("chat_messages").filter { it.s("conversation_id") == conv.s("id") }

/** The conversation named in the path, if the caller is one of its members. */
private fun Call.conversation(): JsonObject {
    val me = requireUser().s("id")
    val conv = StandIn.store.find("conversations", params["id"]!!) ?: fail(404, "会话不存在")
    if (me !in members(conv)) fail(403, "你不在该会话中")
    return conv
}

private fun markRead(conv: JsonObject, userId: String) =
    conv.getAsJsonObject("read_upto").addProperty(userId, messagesOf(conv).size)

private fun messageView(m: JsonObject): JsonObject = m.deepCopy().apply {
    val sender = StandIn.store.find("users", m.s("sender_id").orEmpty())
    add("sender", JsonObject().apply {
        addProperty("id", m.s("sender_id"))
        addProperty("display_name", sender?.s("username"))
        addProperty("avatar_url", sender?.s("avatar_url"))
    })
}

private fun conversationView(conv: JsonObject, me: String): JsonObject = conv.deepCopy().apply {
    val messages = messagesOf(conv)
    val other = StandIn.store.find("users", members(conv).first { it != me })
    addProperty("owner_id", other?.s("id"))
    addProperty("name", other?.s("username"))
    addProperty("display_name", other?.s("username"))
    add("last_message", messages.lastOrNull()?.let { messageView(it) })
    val read = conv.getAsJsonObject("read_upto").get(me)?.asInt ?: 0
    add("member_info", JsonObject().apply { addProperty("unread_count", messages.drop(read).count { it.s("sender_id") != me }) })
    remove("read_upto")
}

fun StandIn.chatRoutes() {
    // Several requests of one screen arrive at once (list, presence read and write): one at a time.
    fun locked(method: String, pattern: String, handler: (Call) -> Reply) =
        route(method, pattern) { call -> synchronized(StandIn) { handler(call) } }

    locked("GET", "/chat/conversations") { call ->
        val me = call.requireUser().s("id")!!
        val mine = store.all("conversations").filter { me in members(it) }
            .sortedByDescending { messagesOf(it).lastOrNull()?.s("created_at") ?: it.s("created_at") }
        ok(page(mine.map { conversationView(it, me) }, call))
    }
    locked("POST", "/chat/conversations") { call ->
        val me = call.requireUser().s("id")!!
        if ((call.str("type") ?: "direct") != "direct") fail(400, "仅支持单聊")
        val target = call.str("target_user_id") ?: fail(400, "缺少 target_user_id")
        if (target == me) fail(400, "不能和自己发起私聊")
        store.find("users", target) ?: fail(404, "用户不存在")
        // 两人之间已有单聊就返回它
        val conv = store.all("conversations").firstOrNull { members(it).toSet() == setOf(me, target) }
            ?: store.add("conversations", JsonObject().apply {
                addProperty("type", "direct")
                add("member_ids", JsonArray().apply { add(me); add(target) })
                add("read_upto", JsonObject())
                addProperty("created_at", now())
            })
        ok(conversationView(conv, me))
    }
    locked("GET", "/chat/conversations/{id}/messages") { call ->
        val conv = call.conversation()
        val all = messagesOf(conv)
        val before = call.query["before"]
        val shown = all.filter { before == null || it.s("created_at")!! < before }.takeLast(call.int("page_size", 50).coerceAtLeast(1))
        markRead(conv, call.userId!!)
        ok(JsonObject().apply {
            add("list", JsonArray().apply { shown.forEach { add(messageView(it)) } })
            addProperty("total", all.size)
        })
    }
    locked("POST", "/chat/conversations/{id}/messages") { call ->
        val conv = call.conversation()
        val content = call.str("content").orEmpty()
        if (content.isBlank()) fail(400, "消息内容不能为空")
        val msg = store.add("chat_messages", JsonObject().apply {
            addProperty("conversation_id", conv.s("id"))
            addProperty("type", call.str("type") ?: "text")
            addProperty("content", content)
            addProperty("sender_id", call.userId)
            call.json.get("extra")?.takeIf { it.isJsonObject }?.let { add("extra", it) }
            call.str("reply_to_id")?.let { addProperty("reply_to_id", it) }
            addProperty("is_revoked", false)
            addProperty("created_at", now())
        })
        markRead(conv, call.userId!!)
        ok(messageView(msg), "发送成功")
    }
    locked("GET", "/chat/conversations/{id}/files") { call ->
        ok(messagesOf(call.conversation()).filter { it.s("type") == "file" || it.s("type") == "image" }.map { m ->
            val extra = m.getAsJsonObject("extra") ?: JsonObject()
            JsonObject().apply {
                addProperty("id", m.s("id"))
                addProperty("file_name", extra.s("file_name"))
                addProperty("file_url", m.s("content"))
                add("file_size", extra.get("file_size"))
                addProperty("created_at", m.s("created_at"))
            }
        })
    }
    locked("POST", "/chat/presence") { call ->
        val me = call.requireUser().s("id")!!
        val status = call.str("status")
        if (status !in listOf("online", "away", "busy", "offline")) fail(400, "状态无效")
        val item = store.find("presence", me) ?: store.add("presence", JsonObject().apply { addProperty("id", me) })
        item.addProperty("status", status)
        item.addProperty("last_seen_at", now())
        ok(JsonObject().apply { addProperty("user_id", me); addProperty("status", status) })
    }
    locked("GET", "/chat/presence") { call ->
        call.requireUser()
        val ids = call.query["user_ids"].orEmpty().split(',').filter { store.find("users", it) != null }.take(100)
        ok(ids.map { id ->
            val p = store.find("presence", id)
            JsonObject().apply {
                addProperty("user_id", id)
                addProperty("status", p?.s("status") ?: "offline")
                addProperty("last_seen_at", p?.s("last_seen_at"))
            }
        })
    }
}
