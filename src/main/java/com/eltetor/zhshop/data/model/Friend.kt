package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 好友关系；status 为 accepted / pending_incoming / pending_outgoing / blocked
 */
data class Friend(
    @SerializedName("id") val id: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("friend") val friend: CommunityUser = CommunityUser(),
    @SerializedName("presence") val presence: PresenceInfo? = null
)
