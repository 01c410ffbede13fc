/*
 * One user's presence as a raw status string plus optional last-seen text, which the four flags
 * test against PresenceStatus.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class PresenceItem(
    @SerializedName("user_id") val userId: String = "",
    val status: String = PresenceStatus.OFFLINE,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null
) {
    /**
     * Exact, case-sensitive match: "Online" or any unknown value leaves all four flags false.
     */
    val isOnline: Boolean get() = status == PresenceStatus.ONLINE
    val isAway: Boolean get() = status == PresenceStatus.AWAY
    val isBusy: Boolean get() = status == PresenceStatus.BUSY
    val isOffline: Boolean get() = status == PresenceStatus.OFFLINE
}
