package com.eltetor.zhshop.model

/**
 * 帖子中关联的应用，即应用列表里的同一种应用条目。
 */
typealias ForumLinkedApp = AppItem
