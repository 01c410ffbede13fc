/*
 * Gson-mapped zone record holding an id, name and slug, each defaulting to an empty string.
 */
package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

data class Zone(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("slug") val slug: String = ""
)
