/*
 * Maps a screenshot's JSON url key onto the imageUrl property.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class Screenshot(@SerializedName("id") val id: String = "", @SerializedName("url") val imageUrl: String = "")
