package com.eltetor.zhshop.data.model

/**
 * APK 清单
 *
 * 包含 APKS 中的所有 Split APK 信息。
 */
data class ApksManifest(
    /** Split APK 列表 */
    val splits: List<ApksSplit> = emptyList()
)
