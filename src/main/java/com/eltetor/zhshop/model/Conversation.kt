package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 聊天会话（type 为 direct 或 group）
 */
data class Conversation(
    @SerializedName("id") val id: String = "",
    @SerializedName("type") val type: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("owner_id") val ownerId: String? = null,
    @SerializedName("last_message") val lastMessage: ChatMessage? = null,
    @SerializedName("member_info") val memberInfo: MemberInfo? = null
) {
    /**
     * 当前用户在该会话中的状态
     */
    data class MemberInfo(
        @SerializedName("unread_count") val unreadCount: Int? = null
    )
}
