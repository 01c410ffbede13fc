/*
 * Keeps the toolbar layout as a Gson JSON list in private SharedPreferences and falls back to a
 * built-in default set when nothing usable is stored. Every read goes through getAllToolbarItems,
 * which forces the unified tint and appends default slots not yet stored. Every write goes through
 * saveToolbarItems, which renumbers order from list position before serializing. updateItemIcon
 * and resetToDefaults are read-modify-save wrappers around these two. Icon names map to drawables
 * through getDrawableResId, and a fixed catalogue is filtered per slot to give icon suggestions.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.R

/**
 * 工具栏自定义配置管理：持久化、排序及图标绑定。
 */
object ToolbarPrefManager {
    private const val PREF_NAME = "toolbar_custom_prefs"
    private const val KEY_TOOLBAR_ITEMS = "key_toolbar_items"
    private const val KEY_ICON_SIZE_MODE = "key_icon_size_mode"
    private const val KEY_SHOW_LABELS = "key_show_labels"

    // 所有工具栏项统一使用的着色
    val UNIFIED_TINT_COLOR: String = "#00E5FF"

    /**
     * id is the slot key used for merging with defaults and for icon lookups. customIconName,
     * enabled and order are var because saveToolbarItems and updateItemIcon change them in place.
     * Gson stores tintColorHex too, but reading replaces it with the unified tint.
     */
    data class ToolbarItemConfig(
        val id: String,
        val name: String,
        val defaultIconName: String,
        var customIconName: String? = null,
        val tintColorHex: String = UNIFIED_TINT_COLOR,
        var enabled: Boolean = true,
        var order: Int = 0
    ) {
        /**
         * Has a custom getter and no backing field, so Gson never stores it. A null customIconName
         * falls back to defaultIconName.
         */
        val currentIconName: String get() = customIconName ?: defaultIconName
    }

    // 可供选择的图标资源
    data class IconChoice(val name: String, val resName: String, val label: String)
    /**
     * name and resName are equal in every entry. getRecommendedIconsFor matches on resName, and
     * the order of this list sets the order of its results.
     */
    val ALL_AVAILABLE_ICONS = listOf(
        // 搜索与导航
        IconChoice("ic_search_24", "ic_search_24", "放大镜搜索"),
        IconChoice("ic_dashboard_24", "ic_dashboard_24", "仪表盘探索"),
        IconChoice("ic_agenda_24", "ic_agenda_24", "讨论版块"),
        IconChoice("ic_forum_24", "ic_forum_24", "社区交流"),
        IconChoice("ic_view_24", "ic_view_24", "分类视图"),
        IconChoice("ic_apps_24", "ic_apps_24", "应用矩阵"),
        IconChoice("ic_gallery_24", "ic_gallery_24", "多维展厅"),
        // 用户与安全
        IconChoice("ic_person_24", "ic_person_24", "用户个人"),
        IconChoice("ic_location_24", "ic_location_24", "定位主页"),
        IconChoice("ic_star_fill_24", "ic_star_fill_24", "闪耀实心星"),
        IconChoice("ic_star_outline_24", "ic_star_outline_24", "精简空心星"),
        IconChoice("ic_close_24", "ic_close_24", "关闭拒绝"),
        IconChoice("ic_warning_24", "ic_warning_24", "警告提示"),
        IconChoice("ic_broken_image_24", "ic_broken_image_24", "破损图样"),
        // 通讯与服务
        IconChoice("ic_send_24", "ic_send_24", "纸飞机消息"),
        IconChoice("ic_email_24", "ic_email_24", "信箱邮件"),
        IconChoice("ic_notifications_24", "ic_notifications_24", "铃铛通知"),
        // 创作上传
        IconChoice("ic_upload_24", "ic_upload_24", "上传分发"),
        IconChoice("ic_add_24", "ic_add_24", "新增添加"),
        IconChoice("ic_save_24", "ic_save_24", "存档保存"),
        IconChoice("ic_favorite_fill_24", "ic_favorite_fill_24", "实心爱心"),
        IconChoice("ic_favorite_outline_24", "ic_favorite_outline_24", "空心爱心"),
        // 高级定制图标组
        IconChoice("ic_settings_24", "ic_settings_24", "齿轮设置"),
        IconChoice("ic_tune_24", "ic_tune_24", "微调定制"),
        IconChoice("ic_palette_24", "ic_palette_24", "画板调色"),
        IconChoice("ic_bolt_24", "ic_bolt_24", "闪电极速"),
        IconChoice("ic_sparkle_24", "ic_sparkle_24", "星辉灵动"),
        IconChoice("ic_shield_check_24", "ic_shield_check_24", "安全护盾"),
        IconChoice("ic_home_24", "ic_home_24", "温馨主页"),
        IconChoice("ic_download_24", "ic_download_24", "极速下载"),
        IconChoice("ic_refresh_24", "ic_refresh_24", "刷新重载"),
        IconChoice("ic_lock_24", "ic_lock_24", "隐私安全"),
        IconChoice("ic_info_24", "ic_info_24", "系统说明")
    )

    /**
     * Builds new instances on each call. This matters because saveToolbarItems changes order on
     * the objects it is given, so shared defaults would be altered. Orders 0 to 10 match list
     * positions.
     */
    private fun createDefaultItems(): List<ToolbarItemConfig> {
        val itemTint = UNIFIED_TINT_COLOR
        return listOf(
            ToolbarItemConfig("search", "搜索", "ic_search_24", tintColorHex = itemTint, order = 0),
            ToolbarItemConfig("forum", "论坛", "ic_agenda_24", tintColorHex = itemTint, order = 1),
            ToolbarItemConfig("category", "分类", "ic_view_24", tintColorHex = itemTint, order = 2),
            ToolbarItemConfig("profile", "我的", "ic_location_24", tintColorHex = itemTint, order = 3),
            ToolbarItemConfig("leaderboard", "榜单", "ic_star_fill_24", tintColorHex = itemTint, order = 4),
            ToolbarItemConfig("chat", "消息", "ic_send_24", tintColorHex = itemTint, order = 5),
            ToolbarItemConfig("rejected", "拒绝广场", "ic_close_24", tintColorHex = itemTint, order = 6),
            ToolbarItemConfig("upload", "上传应用", "ic_upload_24", tintColorHex = itemTint, order = 7),
            ToolbarItemConfig("favorites", "我的收藏", "ic_favorite_fill_24", tintColorHex = itemTint, order = 8),
            ToolbarItemConfig("notification", "通知中心", "ic_notifications_24", tintColorHex = itemTint, order = 9),
            ToolbarItemConfig("settings", "系统设置", "ic_settings_24", tintColorHex = itemTint, order = 10)
        )
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * A null, blank, unparsable or empty stored list returns the defaults. Stored ids that are not
     * among the defaults are kept. For example, if the stored list holds only search and forum
     * with orders 0 and 1, the other nine defaults are appended with orders 2 through 10.
     */
    fun getAllToolbarItems(context: Context): List<ToolbarItemConfig> {
        val prefs = getPrefs(context)
        val json = prefs.getString(KEY_TOOLBAR_ITEMS, null)
        val defaults = createDefaultItems()

        if (json != null && json.isNotBlank()) {
            try {
                // The TypeToken keeps the generic element type so Gson builds ToolbarItemConfig
                // objects instead of maps.
                val type = object : TypeToken<List<ToolbarItemConfig>>() {}.type
                val loaded: List<ToolbarItemConfig> = Gson().fromJson(json, type)
                if (loaded.isNotEmpty()) {
                    // 所有已存储项统一刷新为当前着色
                    val merged = loaded.map { 
                        it.copy(tintColorHex = UNIFIED_TINT_COLOR)
                    }.toMutableList()
                    
                    // 检查是否存在新增的默认项目，若有则无缝追加到最后
                    val loadedIds = loaded.map { it.id }.toSet()
                    // order = merged.size gives each appended item the next index after the list
                    // so far, because merged grows by one with each add.
                    defaults.filter { it.id !in loadedIds }.forEach { newItem ->
                        merged.add(newItem.copy(
                            tintColorHex = UNIFIED_TINT_COLOR,
                            order = merged.size
                        ))
                    }
                    // sortedBy is stable, so items with equal order keep their merged order.
                    return merged.sortedBy { it.order }
                }
            } catch (e: Exception) {
                // 解析异常降级
            }
        }
        return defaults
    }

    fun getActiveToolbarItems(context: Context): List<ToolbarItemConfig> {
        // Only enabled items are returned, in the order given by getAllToolbarItems.
        return getAllToolbarItems(context).filter { it.enabled }.sortedBy { it.order }
    }

    /**
     * Changes the caller's objects: after this call each item's order equals its index, so list
     * position alone decides the saved order. apply() updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    fun saveToolbarItems(context: Context, items: List<ToolbarItemConfig>) {
        // 重新校准 order 序号
        items.forEachIndexed { index, item ->
            item.order = index
        }
        val json = Gson().toJson(items)
        getPrefs(context).edit().putString(KEY_TOOLBAR_ITEMS, json).apply()
    }

    fun resetToDefaults(context: Context) {
        saveToolbarItems(context, createDefaultItems())
    }

    /**
     * An unknown itemId saves nothing. The icon name is not checked against the catalogue;
     * getDrawableResId handles names that do not resolve.
     */
    fun updateItemIcon(context: Context, itemId: String, iconResName: String) {
        val allItems = getAllToolbarItems(context).toMutableList()
        val modItem = allItems.find { it.id == itemId }
        if (modItem != null) {
            modItem.customIconName = iconResName
            saveToolbarItems(context, allItems)
        }
    }

    fun getDrawableResId(context: Context, iconName: String): Int {
        // getIdentifier returns 0 when no drawable has that name, and the code then falls back to
        // ic_apps_24.
        val resId = context.resources.getIdentifier(iconName, "drawable", context.packageName)
        return if (resId != 0) resId else R.drawable.ic_apps_24
    }

    // 获取该槽位的推荐图标
    fun getRecommendedIconsFor(itemId: String): List<IconChoice> {
        // Any id not listed here, including ids only found in stored data, gets the generic list
        // in the else branch.
        val recommendedNames = when (itemId) {
            "search" -> listOf("ic_search_24", "ic_dashboard_24", "ic_view_24", "ic_star_outline_24", "ic_sparkle_24")
            "forum" -> listOf("ic_agenda_24", "ic_forum_24", "ic_send_24", "ic_home_24", "ic_email_24")
            "category" -> listOf("ic_view_24", "ic_apps_24", "ic_dashboard_24", "ic_gallery_24", "ic_palette_24")
            "profile" -> listOf("ic_person_24", "ic_location_24", "ic_shield_check_24", "ic_lock_24", "ic_star_fill_24")
            "leaderboard" -> listOf("ic_star_fill_24", "ic_star_outline_24", "ic_download_24", "ic_bolt_24", "ic_sparkle_24")
            "chat" -> listOf("ic_send_24", "ic_forum_24", "ic_email_24", "ic_notifications_24", "ic_bolt_24")
            "rejected" -> listOf("ic_close_24", "ic_warning_24", "ic_broken_image_24", "ic_info_24")
            "upload" -> listOf("ic_upload_24", "ic_add_24", "ic_save_24", "ic_bolt_24")
            "favorites" -> listOf("ic_favorite_fill_24", "ic_favorite_outline_24", "ic_star_fill_24", "ic_save_24")
            "notification" -> listOf("ic_notifications_24", "ic_email_24", "ic_info_24", "ic_shield_check_24")
            "settings" -> listOf("ic_settings_24", "ic_tune_24", "ic_linear_style_24", "ic_palette_24", "ic_refresh_24")
            else -> listOf("ic_apps_24", "ic_star_fill_24", "ic_sparkle_24", "ic_settings_24")
        }
        // Names that are not in the catalogue drop out. Results follow catalogue order, not the
        // order written above. For category, the result starts with ic_dashboard_24 even though
        // ic_view_24 is listed first.
        return ALL_AVAILABLE_ICONS.filter { it.resName in recommendedNames }
    }
}
