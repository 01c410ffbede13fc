/*
 * JSON body holding an action and an optional reject_reason, null by default.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class AdminVersionReviewRequest(
    @SerializedName("action") val action: String,
    @SerializedName("reject_reason") val rejectReason: String? = null
)
