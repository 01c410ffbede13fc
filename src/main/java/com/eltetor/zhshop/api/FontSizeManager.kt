/*
 * Stores a font scale in the shared settings preferences and applies it in two ways. wrapContext
 * builds a new Context whose configuration carries the saved scale. applyFontScaleToResources
 * changes an existing Resources configuration in place. setFontScale saves the value and then
 * changes the application's Resources. The display name and description methods match a scale to
 * the five presets within 0.03.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics

/**
 * 管理并持久化应用的字号缩放比例，并把比例应用到 Context / Resources 的 configuration 上。
 */
object FontSizeManager {

    /**
     * This preferences file is shared with the card style and leaderboard settings, each of which
     * uses its own key.
     */
    private const val PREFS_NAME = "app_settings_prefs"
    private const val KEY_FONT_SCALE = "app_font_scale"

    // 可选的字号缩放比例
    const val SCALE_SMALL = 0.85f
    const val SCALE_STANDARD = 1.0f
    const val SCALE_MEDIUM = 1.12f
    const val SCALE_LARGE = 1.25f
    const val SCALE_EXTRA_LARGE = 1.4f

    /**
     * Ordered from smallest to largest. Nothing here limits setFontScale to these values.
     */
    val SUPPORTED_SCALES = listOf(SCALE_SMALL, SCALE_STANDARD, SCALE_MEDIUM, SCALE_LARGE, SCALE_EXTRA_LARGE)

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getFontScale(context: Context?): Float {
        if (context == null) return SCALE_STANDARD
        // The stored value is returned as saved, with no check against SUPPORTED_SCALES.
        return getPrefs(context).getFloat(KEY_FONT_SCALE, SCALE_STANDARD)
    }

    /**
     * 保存缩放比例，并立即应用到 Application 的 Resources
     */
    fun setFontScale(context: Context, scale: Float) {
        getPrefs(context).edit().putFloat(KEY_FONT_SCALE, scale).apply()
        applyFontScaleToResources(context.applicationContext, scale)
    }

    /**
     * 获取比例的显示名称
     */
    fun getScaleDisplayName(scale: Float): String {
        return when {
            // The presets are at least 0.12 apart, so at most one branch can match. For example,
            // 1.1 gives the medium label and 2.0 gives "200%".
            Math.abs(scale - SCALE_SMALL) < 0.03f -> "小号 (85%)"
            Math.abs(scale - SCALE_STANDARD) < 0.03f -> "标准 (100%)"
            Math.abs(scale - SCALE_MEDIUM) < 0.03f -> "中号 (112%)"
            Math.abs(scale - SCALE_LARGE) < 0.03f -> "大号 (125%)"
            Math.abs(scale - SCALE_EXTRA_LARGE) < 0.03f -> "特大 (140%)"
            else -> "${(scale * 100).toInt()}%"
        }
    }

    /**
     * 返回使用已保存字号比例的新 Context
     */
    fun wrapContext(context: Context): Context {
        val scale = getFontScale(context)
        val configuration = Configuration(context.resources.configuration)
        configuration.fontScale = scale
        // This works on a copy, so the configuration of the passed context is not changed.
        return context.createConfigurationContext(configuration)
    }

    /**
     * 把缩放比例直接写入给定 Context 的 Resources 配置
     */
    fun applyFontScaleToResources(context: Context, scale: Float) {
        try {
            val resources: Resources = context.resources
            val config: Configuration = resources.configuration
            // The float is compared exactly, and an equal value skips the update.
            if (config.fontScale != scale) {
                config.fontScale = scale
                val metrics: DisplayMetrics = resources.displayMetrics
                // 同步更新 scaledDensity，使 sp 单位按新比例换算
                metrics.scaledDensity = metrics.density * scale
                @Suppress("DEPRECATION")
                resources.updateConfiguration(config, metrics)
            }
        } catch (t: Throwable) {
            // 更新失败时忽略，保持原配置
        }
    }

    /**
     * 获取比例的说明文字
     */
    fun getScaleDescription(scale: Float): String {
        // Uses the same 0.03 matching as getScaleDisplayName, so a scale has both a preset name
        // and a preset description, or neither.
        return when {
            Math.abs(scale - SCALE_SMALL) < 0.03f -> "精简紧凑，单屏容纳更多内容"
            Math.abs(scale - SCALE_STANDARD) < 0.03f -> "系统推荐的平衡排版"
            Math.abs(scale - SCALE_MEDIUM) < 0.03f -> "适度放大，清晰易读"
            Math.abs(scale - SCALE_LARGE) < 0.03f -> "大字号模式，手表端触控与阅读更轻松"
            Math.abs(scale - SCALE_EXTRA_LARGE) < 0.03f -> "超大无障碍字号，醒目易辨"
            else -> "自定义文字缩放"
        }
    }

}
