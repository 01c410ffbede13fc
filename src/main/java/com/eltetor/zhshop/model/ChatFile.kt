package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 会话中发送过的文件
 */
data class ChatFile(
    @SerializedName("id") val id: String = "",
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("file_url") val fileUrl: String? = null,
    @SerializedName("file_size") val fileSize: Long? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
