/*
 * Gson-mapped list of app versions plus a total count, defaulting to empty and zero.
 */
package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

data class VersionListResponse(
    @SerializedName("list") val list: List<AppVersion> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
