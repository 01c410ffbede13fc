package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 会话列表
 */
data class ConversationListResponse(
    @SerializedName("list") val list: List<Conversation> = emptyList()
)
