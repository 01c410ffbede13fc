package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 应用下载统计（近 N 天）
 */
data class DownloadStatsResponse(
    @SerializedName("total_in_period") val totalInPeriod: Int = 0,
    @SerializedName("all_time") val allTime: Int = 0,
    @SerializedName("peak_day") val peakDay: DailyDownloads? = null,
    @SerializedName("daily_trend") val dailyTrend: List<DailyDownloads> = emptyList()
)

/** 某一天的下载次数 */
data class DailyDownloads(
    @SerializedName("date") val date: String = "",
    @SerializedName("count") val count: Int = 0
)
