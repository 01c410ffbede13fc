/*
 * Formats a byte count in steps of 1024 from B up to TB, with one decimal place, using the default
 * locale's decimal separator. A size of zero or less returns a fixed "unknown size" text.
 */
@file:JvmName("ZHSizeUtilKt")

package com.eltetor.zhshop.util

import kotlin.math.log10
import kotlin.math.pow

/** 安全的文件大小显示（不崩溃） */
fun formatFileSizeSafe(size: Long): String {
    if (size <= 0) return "未知大小"

    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    // Example: 1536 gives a log ratio of about 1.06, so it picks index 1 and shows 1.5 KB. The
    // clamp keeps sizes above the TB range in TB.
    val digitGroups = (
        log10(size.toDouble()) /
            log10(1024.0)
    ).toInt().coerceIn(0, units.lastIndex)

    val value = size.toDouble() / 1024.0.pow(digitGroups.toDouble())
    return "%.1f %s".format(value, units[digitGroups])
}
