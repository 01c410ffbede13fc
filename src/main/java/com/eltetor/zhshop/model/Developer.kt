/*
 * Gson-mapped developer record; fields absent from the JSON default to empty strings.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class Developer(
    @SerializedName("id") val id: String = "",
    @SerializedName("username") val username: String = ""
)
