package com.eltetor.zhshop.model

/**
 * 单个会话的详情（/chat/conversations/{id}），与列表中的会话同一结构。
 */
typealias ConversationDetail = Conversation
