/*
 * Checks whether the running device's API level meets an app's declared minimum Android version
 * and returns Ok or a Warning with messages. check prefers the APK's minimum version and otherwise
 * uses the item's minimum OS version. It turns that string into an API level through
 * parseAndroidVersion and mapVersionToApi, then compares it with Build.VERSION.SDK_INT. A missing
 * or unparseable version yields Ok.
 */
package com.eltetor.zhshop.util

import android.os.Build
import com.eltetor.zhshop.model.AppItem

/**
 * 设备兼容性检查
 */
object CompatibilityChecker {

    sealed class CompatResult {
        object Ok : CompatResult()
        data class Warning(val messages: List<String>) : CompatResult()
    }

    /**
     * 检查设备是否满足应用的 Android 版本要求
     */
    fun check(app: AppItem): CompatResult {
        val warnings = mutableListOf<String>()

        // The item's value is used when apk is null or its minAndroidVersion is null.
        val minVerStr = app.apk?.minAndroidVersion ?: app.minOsVersion
        val minSdk = parseAndroidVersion(minVerStr)
        if (minSdk != null && Build.VERSION.SDK_INT < minSdk) {
            warnings.add(
                "该应用需要 Android $minVerStr 或更高版本，" +
                "当前设备为 Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）"
            )
        }

        return if (warnings.isEmpty()) CompatResult.Ok
        else CompatResult.Warning(warnings)
    }

    /**
     * 将 Android 版本字符串（如 "5.0"、"4.4"）解析为 API 级别
     * 支持两种格式：版本号（"5.0"）和 API 级别（"21"）
     */
    private fun parseAndroidVersion(raw: String?): Int? {
        if (raw.isNullOrBlank()) return null
        // Keeps only digits and dots, so "Android 5.0+" becomes "5.0".
        val cleaned = raw.replace(Regex("[^0-9.]"), "").trim()
        if (cleaned.isEmpty()) return null

        // 先尝试当作完整整数解析（如 21、23、34）
        cleaned.toIntOrNull()?.let { apiOrMajor ->
            val result = apiOrMajor.toInt()
            // A bare integer from 1 to 16 is read as a version number, so "14" gives 34. "21" is
            // not in the map and stays 21.
            return mapVersionToApi(result, cleaned) ?: result
        }

        // 再尝试解析主版本号（如 5.0 -> 5）
        val majorStr = cleaned.substringBefore('.')
        val major = majorStr.toIntOrNull() ?: return null
        // For example, "4.4.2" has major 4 and prefix "4.4", giving 19.
        return mapVersionToApi(major, cleaned) ?: major
    }

    /**
     * 将 Android 版本号映射为近似的 API 级别
     */
    private fun mapVersionToApi(major: Int, fullStr: String): Int? {
        return when (major) {
            16 -> 36   // Android 16
            15 -> 35
            14 -> 34
            13 -> 33
            12 -> if (fullStr.startsWith("12.1")) 32 else 31
            11 -> 30
            10 -> 29
            9  -> 28
            8  -> if (fullStr.startsWith("8.1")) 27 else 26
            7  -> if (fullStr.startsWith("7.1")) 25 else 24
            6  -> 23
            5  -> 21
            // A bare "4" or an unlisted minor such as "4.5" falls to 15.
            4  -> when {
                fullStr.startsWith("4.4") -> 19
                fullStr.startsWith("4.3") -> 18
                fullStr.startsWith("4.2") -> 17
                fullStr.startsWith("4.1") -> 16
                fullStr.startsWith("4.0") -> 14
                else -> 15
            }
            3  -> 11
            2  -> when {
                fullStr.startsWith("2.3") -> 9
                fullStr.startsWith("2.2") -> 8
                fullStr.startsWith("2.1") -> 7
                fullStr.startsWith("2.0") -> 5
                else -> 8
            }
            1  -> 1
            else -> null
        }
    }
}
