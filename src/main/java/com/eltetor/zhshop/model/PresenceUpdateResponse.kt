/*
 * Pairs a user_id with a status string that defaults to online.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class PresenceUpdateResponse(
    @SerializedName("user_id") val userId: String = "",
    val status: String = PresenceStatus.ONLINE
)
