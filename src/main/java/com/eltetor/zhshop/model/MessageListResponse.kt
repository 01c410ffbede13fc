/*
 * Pairs ChatMessage items under key list with an integer total count.
 */
package com.eltetor.zhshop.model

data class MessageListResponse(
    val list: List<ChatMessage>,
    val total: Int = 0
)
