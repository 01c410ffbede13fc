package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 聊天消息。type 为 text/image/file/link/emoji/system，图片、文件、链接消息的 content 是其 URL；
 * extra 带 file_name、file_size、link_title、link_description。
 */
data class ChatMessage(
    @SerializedName("id") val id: String = "",
    @SerializedName("type") val type: String = "text",
    @SerializedName("content") val content: String = "",
    @SerializedName("sender_id") val senderId: String? = null,
    @SerializedName("sender") val sender: Sender? = null,
    @SerializedName("extra") val extra: Map<String, Any?>? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("is_from_me") val isFromMe: Boolean = false,
    @SerializedName("is_revoked") val isRevoked: Boolean = false
) {
    /**
     * 发送者
     */
    data class Sender(
        @SerializedName("id") val id: String? = null,
        @SerializedName("display_name") val displayName: String? = null,
        @SerializedName("avatar_url") val avatarUrl: String? = null
    )
}
