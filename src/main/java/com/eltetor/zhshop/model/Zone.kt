package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so Gson leaves a field null when its key is absent
 * from the JSON.
 */
data class Zone(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("slug")
    val slug: String? = null,
)
