package com.eltetor.zhshop.data.model

/**
 * APKS Split APK 信息
 *
 * 表示 APKS 中的一个 Split APK 文件。
 */
data class ApksSplit(
    /** Split 名称 */
    val name: String,
    /** 在 ZIP 中的文件路径 */
    val zipPath: String,
    /** 是否为 base APK */
    val isBase: Boolean
)
