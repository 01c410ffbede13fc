package com.eltetor.zhshop.util.compat

import android.content.Context
import android.os.Build
import com.eltetor.zhshop.data.model.AppDetail

/**
 * 应用与当前设备的兼容性检测：
 *  - 系统版本门槛：设备 API 低于应用最低要求时 sdk 为 BLOCK（可确认后继续下载）；
 *  - CPU 架构：应用声明的 ABI 与设备都不匹配时 isBlocked（直接拦截）。
 */
object AppCompatibilityChecker {

    enum class Level { OK, BLOCK }

    data class Result(
        val sdk: Level,
        val sdkMessage: String?,
        val isBlocked: Boolean,
        val allMessages: List<String>
    )

    fun check(ctx: Context, app: AppDetail): Result {
        val messages = mutableListOf<String>()

        val minSdk = app.minSdk ?: parseMinApi(app.minOsVersion)
        var sdkMessage: String? = null
        if (minSdk != null && Build.VERSION.SDK_INT < minSdk) {
            sdkMessage = "该应用需要 API $minSdk 或更高版本，" +
                "当前设备为 Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）"
            messages.add(sdkMessage)
        }

        val abis = app.supportedAbis.orEmpty()
        val blocked = abis.isNotEmpty() && abis.none { it in Build.SUPPORTED_ABIS }
        if (blocked) {
            messages.add("该应用仅支持 ${abis.joinToString("/")} 架构，当前设备为 ${Build.SUPPORTED_ABIS.joinToString("/")}")
        }

        return Result(
            sdk = if (sdkMessage != null) Level.BLOCK else Level.OK,
            sdkMessage = sdkMessage,
            isBlocked = blocked,
            allMessages = messages
        )
    }

    /**
     * 把“Android 8.0+”这类版本文字换算成 API 级别；17 及以上的纯数字按 API 级别读，
     * 无法识别时返回 null（不做限制）。
     */
    private fun parseMinApi(raw: String?): Int? {
        val cleaned = raw?.replace(Regex("[^0-9.]"), "").orEmpty()
        val major = cleaned.substringBefore('.').toIntOrNull() ?: return null
        if (major >= 17) return major
        val minor = cleaned.substringAfter('.', "0").take(1).toIntOrNull() ?: 0
        return when (major) {
            in 13..16 -> major + 20
            in 10..12 -> major + 19
            9 -> 28
            8 -> if (minor >= 1) 27 else 26
            7 -> if (minor >= 1) 25 else 24
            6 -> 23
            5 -> if (minor >= 1) 22 else 21
            4 -> if (minor >= 4) 19 else if (minor >= 1) 15 + minor else 14
            else -> null
        }
    }
}
