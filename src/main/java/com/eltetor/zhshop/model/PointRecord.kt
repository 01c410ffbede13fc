/*
 * One points entry: id, action text, integer points and created_at text, defaulting to empty or
 * zero.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class PointRecord(
    @SerializedName("id") val id: String = "",
    @SerializedName("action") val action: String = "",
    @SerializedName("points") val points: Int = 0,
    @SerializedName("created_at") val createdAt: String = ""
)
