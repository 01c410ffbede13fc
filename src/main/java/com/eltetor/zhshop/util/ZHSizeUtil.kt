/*
 * Converts dp and sp to pixels and reads the screen size from the system Resources' display
 * metrics. A getter fetches the metrics afresh on each call. It also turns a percentage into a
 * 0–255 alpha or a two-digit hex value, and gives access to the App context.
 */
package com.eltetor.zhshop.util

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue
import com.eltetor.zhshop.App

object ZHSizeUtil {

    /**
     * These are the system-wide metrics, so any configuration change made for a particular context
     * is not reflected here.
     */
    private val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    /**
     * toInt truncates. Example: dp(3) at density 2.625 is 7.875, which becomes 7.
     */
    fun dp(value: Int): Int = dp(value.toFloat()).toInt()

    /** dp -> px */
    fun dp(value: Float): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            displayMetrics
        )

    /** sp -> px（字体） */
    fun sp(value: Float): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            value,
            displayMetrics
        )

    /**
     * Values outside 0..100 are clamped. Example: alpha(50) gives 127.5, which truncates to 127.
     */
    fun sp(value: Int): Float = sp(value.toFloat())

    /** 百分比透明度 */
    fun alpha(percent: Int): Int =
        ((percent / 100f) * 255).toInt().coerceIn(0, 255)

    /** alpha -> "AA" / "CC" / "FF" */
    fun alphaHex(alpha: Int): String =
        "%02X".format(alpha.coerceIn(0, 255))

    /** 屏幕尺寸（px） */
    fun getScreenWidthPx(): Int = displayMetrics.widthPixels

    /** 屏幕尺寸（px） */
    fun getScreenHeightPx(): Int = displayMetrics.heightPixels

    /** 获取 App Context，未初始化时抛出异常 */
    fun appContext(): Context =
        App.instance ?: error("App.instance == null, 请确认 ZHShop Application 已注册到 AndroidManifest")
}
