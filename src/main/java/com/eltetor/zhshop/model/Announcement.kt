package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 首页公告
 */
data class Announcement(
    @SerializedName("title") val title: String = ""
)
