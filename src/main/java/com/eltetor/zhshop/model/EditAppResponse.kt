/*
 * Gson-mapped result carrying an id, a name and an optional message.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * message stays null when the JSON omits it.
 */
data class EditAppResponse(
    @SerializedName("id")      val id: String = "",
    @SerializedName("name")    val name: String = "",
    @SerializedName("message") val message: String? = null
)
