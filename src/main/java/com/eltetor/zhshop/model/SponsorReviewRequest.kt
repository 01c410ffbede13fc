/*
 * Body for reviewing a sponsor application: an action string plus an optional note.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class SponsorReviewRequest(
    @SerializedName("action") val action: String,
    @SerializedName("note") val note: String? = null
)
