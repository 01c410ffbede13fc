// Stand-in backend: the shop app's own update push (GET zhshop-updates/latest, read by
// api/UpdateChecker through security/ForceUpdateGuard). Its releases are the seed's
// "zhshop_releases", the first being the version the app is built as (1.8-new / 19), plus any a test
// publishes with publishRelease. The request names no version, so the latest release (highest
// version_code) counts as an update when it is newer than that first one. The app builds the download
// link from app_id (android/apps/{app_id}/download, served by stubs/Download.kt from the seed's app
// under that id, whose version a publish brings up to date).
package com.eltetor.zhshop.stub

import com.google.gson.JsonObject

fun StandIn.updateRoutes() {
    route("GET", "/zhshop-updates/latest") {
        val releases = store.all("zhshop_releases")
        val latest = releases.maxBy { it.get("version_code").asInt }
        ok(JsonObject().apply {
            addProperty("has_update", latest.get("version_code").asInt > releases.first().get("version_code").asInt)
            add("update", latest)
        })
    }
}

/** Publishes a new release of the shop app itself, as its maintainers would. */
fun StandIn.publishRelease(version: String, versionCode: Int, force: Boolean, changelog: String) {
    val shipped = store.all("zhshop_releases").first()
    store.find("apps", shipped.s("app_id")!!)?.apply {
        addProperty("version", version)
        addProperty("version_code", versionCode)
    }
    store.add("zhshop_releases", shipped.deepCopy().apply {
        remove("id")
        remove("created_at")
        addProperty("app_version", version)
        addProperty("version_code", versionCode)
        addProperty("force_update", force)
        addProperty("changelog", changelog)
    })
}
