/*
 * Maps a null String to an empty one; the extension is private to this file.
 */
@file:JvmName("RejectedAppAdapterKt")

package com.eltetor.zhshop.ui.square

private fun String?.safe(): String = this ?: ""
