/*
 * Request body with one field, serialized as addressee_id by Gson.
 */
package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

data class SendFriendRequest(
    @SerializedName("addressee_id") val addresseeId: String
)
