/*
 * Keeps the favorite apps as one JSON array of AppItem in shared preferences. Each operation reads
 * and decodes the whole list, edits it, and writes it back with apply. The public methods are
 * synchronized on the object, so read-modify-write sequences do not interleave. Entries are
 * matched by id, with the newest first.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.AppItem

/**
 * 收藏列表管理，以 JSON 形式保存在 SharedPreferences 中。
 */
object FavoritesManager {
    private const val PREFS_NAME = "zhshop_favorites"
    private const val KEY_FAVORITES = "key_favorite_apps"
    private val gson = Gson()

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun getFavorites(context: Context): List<AppItem> {
        // A missing key, a null parse result, or malformed JSON all give an empty list. A corrupt
        // value is then overwritten by the next add.
        val jsonStr = getPrefs(context).getString(KEY_FAVORITES, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<AppItem>>() {}.type
            gson.fromJson(jsonStr, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 判断指定 App 是否已收藏
     */
    @Synchronized
    fun isFavorite(context: Context, appId: String): Boolean {
        return getFavorites(context).any { it.id == appId }
    }

    /**
     * 添加收藏
     */
    @Synchronized
    fun addFavorite(context: Context, app: AppItem) {
        val currentList = getFavorites(context).toMutableList()
        // 先去掉重复项，再插入到头部（最新收藏排在第一）
        currentList.removeAll { it.id == app.id }
        // Adding an id that already exists moves it to the front with the new AppItem data. For
        // example, [B, A] plus A gives [A, B].
        currentList.add(0, app)
        getPrefs(context).edit().putString(KEY_FAVORITES, gson.toJson(currentList)).apply()
    }

    /**
     * 取消收藏
     */
    @Synchronized
    fun removeFavorite(context: Context, appId: String) {
        val currentList = getFavorites(context).toMutableList()
        // Nothing is written when the id is not in the list.
        if (currentList.removeAll { it.id == appId }) {
            getPrefs(context).edit().putString(KEY_FAVORITES, gson.toJson(currentList)).apply()
        }
    }

    /**
     * 切换收藏状态 (返回切换后的收藏状态)
     */
    @Synchronized
    fun toggleFavorite(context: Context, app: AppItem): Boolean {
        // The lock is reentrant, so the check and the change run under one hold and another thread
        // cannot act between them.
        return if (isFavorite(context, app.id)) {
            removeFavorite(context, app.id)
            false // 已取消收藏
        } else {
            addFavorite(context, app)
            true // 已加入收藏
        }
    }
}
