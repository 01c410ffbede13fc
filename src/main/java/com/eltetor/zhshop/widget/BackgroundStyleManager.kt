package com.eltetor.zhshop.widget

import android.app.Activity
import android.content.Context
import java.util.WeakHashMap

/**
 * 页面背景样式管理：每个页面按场景选择一种背景配色（BgMode），
 * 并持久化「流光动态背景」与「手势光感交互」两个开关。
 * 开关与其他外观设置共用 app_settings_prefs，BaseActivity 在 onResume 时读取。
 */
object BackgroundStyleManager {
    private const val PREFS_NAME = "app_settings_prefs"
    private const val KEY_AMBIENT_STREAM = "ambient_stream_enabled"
    private const val KEY_GESTURE_STREAM = "gesture_stream_enabled"

    /** 背景场景：默认、详情、错误提示、论坛 */
    enum class BgMode { DEFAULT, DETAIL, ERROR, FORUM }

    /** 每个页面当前的背景场景；页面销毁后自动释放 */
    private val modes = WeakHashMap<Activity, BgMode>()

    private fun getPrefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 为页面设置背景场景；动态背景尚未注入时，注入后沿用这里记下的场景 */
    fun apply(activity: Activity, mode: BgMode) {
        modes[activity] = mode
        DynamicBackgroundHost.find(activity)?.mode = mode
    }

    /** 页面当前的背景场景，未设置时为 DEFAULT */
    internal fun modeOf(activity: Activity): BgMode = modes[activity] ?: BgMode.DEFAULT

    fun isAmbientStreamEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_AMBIENT_STREAM, true)

    fun setAmbientStreamEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_AMBIENT_STREAM, enabled).apply()
    }

    fun isGestureStreamEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_GESTURE_STREAM, true)

    fun setGestureStreamEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_GESTURE_STREAM, enabled).apply()
    }
}
