/*
 * Reads and writes one boolean in the shared settings preferences that decides whether the home
 * screen shows the leaderboard. A null context or a missing value counts as enabled.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.content.SharedPreferences

/**
 * 保存是否在首页显示排行榜的偏好设置。
 */
object LeaderboardPrefManager {

    private const val PREFS_NAME = "app_settings_prefs"
    private const val KEY_SHOW_HOME_LEADERBOARD = "show_home_leaderboard"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 首页排行榜是否开启，默认开启
     */
    fun isHomeLeaderboardEnabled(context: Context?): Boolean {
        if (context == null) return true
        return getPrefs(context).getBoolean(KEY_SHOW_HOME_LEADERBOARD, true)
    }

    fun setHomeLeaderboardEnabled(context: Context, enabled: Boolean) {
        // apply writes to disk in the background, but later reads through the same preferences
        // already see the new value.
        getPrefs(context).edit().putBoolean(KEY_SHOW_HOME_LEADERBOARD, enabled).apply()
    }
}
