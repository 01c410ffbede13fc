package com.eltetor.zhshop.ui

import android.graphics.drawable.Drawable
import java.io.File

/**
 * 文件操作模块 — 文件列表项数据模型
 */
data class FileItem(
    val file: File,
    val isDirectory: Boolean,
    val name: String,
    val size: Long,
    val lastModified: Long,
    val isApk: Boolean = false,
    val isImage: Boolean = false,
    var apkLabel: String? = null,
    var apkPackageName: String? = null,
    var apkVersionName: String? = null,
    var apkIcon: android.graphics.drawable.Drawable? = null,
    // 多选状态
    var isSelected: Boolean = false,
    // 是否允许参与多选
    val isSelectable: Boolean = true
)
