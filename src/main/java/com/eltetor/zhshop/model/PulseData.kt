/*
 * Groups summary totals with three app lists (top downloads, recently added, trending this week),
 * each nullable, so callers must handle absent sections.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class PulseData(
    @SerializedName("totals") val totals: PulseTotals? = null,
    @SerializedName("top_downloads") val topDownloads: List<AppItem>? = null,
    @SerializedName("recently_added") val recentlyAdded: List<AppItem>? = null,
    @SerializedName("trending_this_week") val trendingThisWeek: List<AppItem>? = null
)
