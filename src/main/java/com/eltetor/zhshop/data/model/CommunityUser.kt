package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 社区用户摘要（用户广场、粉丝/关注、好友、回复者）
 */
data class CommunityUser(
    @SerializedName("id") val id: String = "",
    @SerializedName("username") val username: String = ""
)

/** 回复者资料与社区用户摘要同形 */
typealias ReplyProfile = CommunityUser
