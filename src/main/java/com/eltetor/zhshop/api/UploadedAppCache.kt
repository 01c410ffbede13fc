/*
 * Keeps a list of AppItem as one JSON string in private SharedPreferences, which is read and
 * rewritten whole. Every public method is synchronized on this object, so the read-modify-write in
 * saveApp and saveAll is not interleaved within the process. Writes use apply, so they reach disk
 * asynchronously.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.AppItem

object UploadedAppCache {
    private const val PREFS_NAME = "zhshop_uploaded_apps_cache"
    private const val KEY_APPS = "cached_my_uploaded_apps"
    private val gson = Gson()

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @Synchronized
    fun getCachedApps(context: Context): List<AppItem> {
        val raw = getPrefs(context).getString(KEY_APPS, null) ?: return emptyList()
        // A missing key or unparseable JSON yields an empty list, so a corrupt entry is dropped on
        // the next save.
        return runCatching {
            val type = object : TypeToken<List<AppItem>>() {}.type
            gson.fromJson<List<AppItem>>(raw, type)
        }.getOrNull() ?: emptyList()
    }

    @Synchronized
    fun saveApp(context: Context, app: AppItem) {
        val current = getCachedApps(context).toMutableList()
        val index = current.indexOfFirst {
            // An entry matches by id, or by a non-blank equal package name. A match is replaced in
            // place, and a new app goes to the front.
            it.id == app.id || (!it.packageName.isNullOrBlank() && it.packageName == app.packageName)
        }
        if (index >= 0) {
            current[index] = app
        } else {
            current.add(0, app)
        }
        val raw = gson.toJson(current)
        getPrefs(context).edit().putString(KEY_APPS, raw).apply()
    }

    @Synchronized
    fun saveAll(context: Context, apps: List<AppItem>) {
        // An empty list writes nothing. Unlike saveApp, this appends new apps at the end.
        if (apps.isEmpty()) return
        val current = getCachedApps(context).toMutableList()
        apps.forEach { app ->
            val index = current.indexOfFirst {
                it.id == app.id || (!it.packageName.isNullOrBlank() && it.packageName == app.packageName)
            }
            if (index >= 0) current[index] = app else current.add(app)
        }
        val raw = gson.toJson(current)
        getPrefs(context).edit().putString(KEY_APPS, raw).apply()
    }

    @Synchronized
    fun replaceAll(context: Context, apps: List<AppItem>) {
        val raw = gson.toJson(apps)
        getPrefs(context).edit().putString(KEY_APPS, raw).apply()
    }

    @Synchronized
    fun clear(context: Context) {
        getPrefs(context).edit().remove(KEY_APPS).apply()
    }
}
