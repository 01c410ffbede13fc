/*
 * Holds the AuthUser found under the "user" key, or null when missing.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class MeResponse(
    @SerializedName("user") val user: AuthUser? = null
)
