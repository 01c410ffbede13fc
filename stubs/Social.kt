// Stand-in for the social part of zhshop-api that the user profile dialog calls: a user's public
// profile (/users/{id}), the user search it falls back to (/social/users?keyword=) and follow /
// unfollow. Follows are stored pairs; follower and following counts are counted from them.
package com.eltetor.zhshop.stub

import com.google.gson.JsonObject

private fun follows(follower: String?, followee: String?): Boolean =
    StandIn.store.all("follows").any { it.s("follower_id") == follower && it.s("followee_id") == followee }

/** A user as others see it (no e-mail), with follow counts and the viewer's follow state. */
private fun socialUser(user: JsonObject, viewer: String?): JsonObject = publicUser(user).apply {
    val id = user.s("id")
    remove("email")
    addProperty("user_id", id)
    addProperty("follower_count", StandIn.store.all("follows").count { it.s("followee_id") == id })
    addProperty("following_count", StandIn.store.all("follows").count { it.s("follower_id") == id })
    addProperty("is_following", follows(viewer, id))
    addProperty("is_mutual", follows(viewer, id) && follows(id, viewer))
    addProperty("is_self", viewer == id)
}

fun StandIn.socialRoutes() {
    route("GET", "/users/{id}") { call ->
        val user = store.find("users", call.params["id"]!!) ?: fail(404, "用户不存在")
        ok(socialUser(user, call.userId))
    }
    route("GET", "/social/users") { call ->
        val keyword = call.query["keyword"]?.trim().orEmpty()
        val found = store.all("users").filter {
            keyword.isEmpty() || it.s("id") == keyword || it.s("username").orEmpty().contains(keyword, ignoreCase = true)
        }
        // SocialApi reads items, the list convention is list: both
        ok(page(found.map { socialUser(it, call.userId) }, call).apply { add("items", get("list")) })
    }
    route("POST", "/social/users/{id}/follow") { call ->
        val me = call.requireUser().s("id")!!
        val target = store.find("users", call.params["id"]!!)?.s("id") ?: fail(404, "用户不存在")
        if (target == me) fail(400, "不能关注自己")
        if (!follows(me, target)) store.add("follows", JsonObject().apply {
            addProperty("follower_id", me)
            addProperty("followee_id", target)
        })
        ok(JsonObject().apply {
            addProperty("is_following", true)
            addProperty("is_mutual", follows(target, me))
        }, "已关注")
    }
    route("DELETE", "/social/users/{id}/follow") { call ->
        val me = call.requireUser().s("id")!!
        store.all("follows").filter { it.s("follower_id") == me && it.s("followee_id") == call.params["id"] }
            .forEach { store.list("follows").remove(it) }
        ok(JsonObject().apply { addProperty("message", "已取消关注") }, "已取消关注")
    }
}
