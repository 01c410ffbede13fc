package com.eltetor.zhshop.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import kotlin.reflect.KProperty

/**
 * All settings are delegated properties over one shared SharedPreferences instance, and each
 * access goes straight to it with no local cache.
 */
object ZHSettings {

    /**
     * Every getter and setter reads this field directly, so touching any setting before init or
     * bootstrap throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    /** 在 Application.onCreate() 调用 */
    fun init(ctx: Context) {
        // The application context is used so a singleton never holds an Activity; the default file
        // is the one androidx preference screens write, so keys here can be shared with preference
        // XML.
        sp = PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
    }

    private fun check() {
        // The message names the call that must run first, so a failure points to
        // Application.onCreate.
        check(::sp.isInitialized) { "ZHSettings.init(context) must be called in Application.onCreate" }
    }

    /** 尚未初始化时才执行 init */
    fun bootstrap(ctx: Context) {
        // This is idempotent, unlike init, which replaces the instance on every call.
        if (!::sp.isInitialized) init(ctx)
    }

    /* ---------- 代理属性封装 ---------- */
    abstract class Pref<T>(protected val key: String, protected val default: T) {
        /**
         * The key comes from the constructor, not from the property name, so thisRef and property
         * are ignored, and two properties given the same key share one stored value.
         */
        abstract operator fun getValue(thisRef: Any?, property: KProperty<*>): T
        abstract operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T)
    }

    class BoolPref(key: String, default: Boolean) :
        Pref<Boolean>(key, default) {
        override operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
            // SharedPreferences throws ClassCastException if this key already holds a value of
            // another type, so a key must never be reused across Pref kinds.
            return sp.getBoolean(key, default)
        }

        override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            // apply() updates the in-memory map at once and writes to disk later, so a read right
            // after this sees the new value even before the write finishes.
            sp.edit().putBoolean(key, value).apply()
        }
    }

    class IntPref(key: String, default: Int) :
        Pref<Int>(key, default) {
        override operator fun getValue(thisRef: Any?, property: KProperty<*>): Int {
            return sp.getInt(key, default)
        }

        override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
            sp.edit().putInt(key, value).apply()
        }
    }

    class LongPref(key: String, default: Long) :
        Pref<Long>(key, default) {
        override operator fun getValue(thisRef: Any?, property: KProperty<*>): Long {
            return sp.getLong(key, default)
        }

        override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            sp.edit().putLong(key, value).apply()
        }
    }

    class FloatPref(key: String, default: Float) :
        Pref<Float>(key, default) {
        override operator fun getValue(thisRef: Any?, property: KProperty<*>): Float =
            sp.getFloat(key, default)

        override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
            sp.edit().putFloat(key, value).apply()
        }
    }

    class StringPref(key: String, default: String) :
        Pref<String>(key, default) {
        override operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
            // getString is a platform call that may return null, so the result falls back to the
            // default to keep the non-null String type.
            return sp.getString(key, default) ?: default
        }

        override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            // A stored empty string is kept as is and is not replaced by the default on the next
            // read.
            sp.edit().putString(key, value).apply()
        }
    }

    /* ---------- Shizuku 相关 ---------- */
    /** 默认 "private" */
    var downloadPathMode: String by StringPref("download_path_mode", "private")
    /**
     * Like every other setting, a value is only persisted once it is assigned; until then reads
     * return the default given here.
     */
    var preferShizuku: Boolean by BoolPref("prefer_shizuku", false)

    /* ---------- UI 效果 ---------- */
    /** 图片加载时 Shimmer 效果开关 */
    var imageShimmer: Boolean by BoolPref("image_shimmer", true)

    /** 平滑列表滚动开关（默认关闭）*/
    var smoothScroll: Boolean by BoolPref("smooth_scroll", false)
    /** 是否启用 Blur 背景效果，默认开启 */
    var blurEnabled: Boolean by BoolPref("blur_enabled", true)

    /** 渐变色 Toast 开关，默认开启 */
    var gradientToast: Boolean by BoolPref("gradient_toast", true)

    /** Download sub-folder name (default: "Downloads"). */
    var downloadSubDir: String by StringPref("download_subdir", "Downloads")

    /** 当前选中的主题索引，默认 0 */
    var themeIndex: Int by IntPref("theme_index", 0)

    /* ---------- Animation Switches ---------- */
    var animEnabled: Boolean by BoolPref("zh_anim_enabled", true)
    /**
     * The zh_ prefix is part of the stored key, so renaming it loses values users already saved.
     */
    var splashEnabled: Boolean by BoolPref("zh_splash_enabled", true)
    var transitionEnabled: Boolean by BoolPref("zh_transition_enabled", true)
    var listAnimEnabled: Boolean by BoolPref("zh_list_anim_enabled", true)
    
    /* ---------- Network Settings ---------- */
    var networkType: String by StringPref("network_preference", "any")
    
    /* ---------- Misc Settings ---------- */
    var clipboardSearch: Boolean by BoolPref("clipboard_search", true)
    
    var autoRenameDownload: Boolean by BoolPref("auto_rename_download", true)
    
    // Minimalist Mode
    var minimalistMode: Boolean by BoolPref("minimalist_mode", false)
    var notifications: Boolean by BoolPref("notifications", true)
    
    /* ---------- Global behavior ---------- */
    var autoUpdate: Boolean by BoolPref("auto_update", true)
    
    // Experimental
    var forceDark: Boolean by BoolPref("exp_dark_mode_force", false)

    /* ---------- Developer Mode (ADB) ---------- */
    /** Whether developer mode is enabled */
    var developerMode: Boolean by BoolPref("developer_mode", false)
    
    /** ADB connection host (default: 127.0.0.1) */
    var adbHost: String by StringPref("adb_host", "127.0.0.1")
    
    /** ADB connection port (default: 5555) */
    var adbPort: Int by IntPref("adb_port", 5555)
    
    /** ADB connection history (JSON array, default: empty) */
    var adbConnectionHistory: String by StringPref("adb_connection_history", "[]")
    
    /** ADB command history (JSON array, default: empty) */
    var adbCommandHistory: String by StringPref("adb_command_history", "[]")
    
    /** Default install method (default: standard) */
    var defaultInstallMethod: String by StringPref("default_install_method", "standard")
    
    /** Whether to force default install method without showing dialog (default: false) */
    var forceDefaultInstallMethod: Boolean by BoolPref("force_default_install_method", false)
    
    /* ---------- Download Settings ---------- */
    /** Whether to enable multi-threaded download (default: true) */
    var multiThreadDownload: Boolean by BoolPref("multi_thread_download", true)
    
    /** Download thread count (default: 4) */
    var threadCount: Int by IntPref("download_thread_count", 4)
    
    /** Whether to enable background download (default: true) */
    var backgroundDownload: Boolean by BoolPref("background_download", true)
    
    /** Default download line (default: auto) */
    var defaultDownloadLine: String by StringPref("default_download_line", "auto")
    
    /* ---------- Update System Settings ---------- */
    /** Skip version code - don't show update dialog for this version */
    var skipVersionCode: Int by IntPref("skip_version_code", 0)
    
    /* ---------- Visual Enhancements ---------- */
    /** AMOLED 纯黑主题开关，默认关闭 */
    var amoledTheme: Boolean by BoolPref("amoled_theme", false)
    
    /** 渐变背景开关，默认开启 */
    var gradientBackground: Boolean by BoolPref("gradient_background", true)
    
    /** 背景纹理开关，默认开启 */
    var noiseTexture: Boolean by BoolPref("noise_texture", true)
    
    /* ---------- Custom Background ---------- */
    /** 自定义背景图片URI，默认为空字符串 */
    var customBackgroundUri: String by StringPref("custom_background_uri", "")
    
    /** 自定义背景是否启用模糊效果 */
    var customBackgroundBlur: Boolean by BoolPref("custom_background_blur", false)
    
    /* ---------- UI Scale ---------- */
    /** UI缩放比例，默认1.0 */
    var uiScale: Float by FloatPref("ui_scale", 1f)
    
    /* ---------- Haptics (Physical Feedback) ---------- */
    /** Global toggle for haptic feedback, defaults to true */
    var hapticsEnabled: Boolean by BoolPref("haptics_enabled", true)
}
