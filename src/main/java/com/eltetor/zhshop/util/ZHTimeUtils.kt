package com.eltetor.zhshop.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 通用时间格式化（UTC -> 本地时间） */
object ZHTimeUtils {

    private val iso8601 = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss",
        Locale.US
    ).apply {
        // Timestamps without a zone are read as UTC.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val displayDate = SimpleDateFormat(
        "yyyy-MM-dd HH:mm",
        Locale.getDefault()
    )

    /** 相对时间：刚刚 / X 分钟前 / X 小时前 / X 天前 / 日期 */
    fun relativeTime(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        val ts = parseIso(iso) ?: return ""

        // Future timestamps clamp to 0 and show as "刚刚".
        val diffMs = (System.currentTimeMillis() - ts).coerceAtLeast(0L)

        val diffSeconds = diffMs / 1000
        val diffMinutes = diffSeconds / 60
        val diffHours   = diffMinutes / 60
        val diffDays    = diffHours / 24

        // Branch order matters, since each assumes the earlier ones failed. Thirty days or more
        // falls back to the absolute local date.
        return when {
            diffSeconds < 60      -> "刚刚"
            diffMinutes < 60      -> "$diffMinutes 分钟前"
            diffHours   < 24      -> "$diffHours 小时前"
            diffDays    < 30      -> "$diffDays 天前"
            else                  -> displayDate.format(Date(ts))
        }
    }

    /** 固定格式：yyyy-MM-dd HH:mm */
    fun format(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        val ts = parseIso(iso) ?: return ""
        return displayDate.format(Date(ts))
    }

    private fun parseIso(iso: String): Long? {
        // Fractional seconds and a trailing zone suffix are stripped so the text fits the fixed
        // pattern. The remaining time is read as UTC, then shifted back by any zone offset.
        val noFraction = iso
            .replace(Regex("""\.\d+"""), "")              // 去毫秒
        val offsetMs = Regex("""([+-])(\d{2}):?(\d{2})$""").find(noFraction)?.destructured
            ?.let { (sign, h, m) -> (if (sign == "-") -1L else 1L) * (h.toLong() * 60 + m.toLong()) * 60_000L } ?: 0L
        val clean = noFraction
            .replace(Regex("""([+-]\d{2}:?\d{2}|Z)$"""), "")  // 去时区

        return try {
            iso8601.parse(clean)?.time?.minus(offsetMs)
        } catch (_: Exception) {
            // Unparseable input gives null, which both callers turn into an empty string.
            null
        }
    }
}
