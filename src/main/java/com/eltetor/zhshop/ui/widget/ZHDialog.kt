package com.eltetor.zhshop.ui.widget

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * ZH 风格的常用弹窗：消息、确认、单选。Activity 已结束时不弹出。
 */
object ZHDialog {

    /** 只有一个按钮的消息弹窗 */
    fun showMessage(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String = "好的",
        onPositive: (() -> Unit)? = null
    ) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ -> onPositive?.invoke() }
            .show()
    }

    /** 确认/取消弹窗，确认时执行 onConfirm */
    fun showConfirm(
        activity: Activity,
        title: String,
        message: String,
        confirmText: String = "确定",
        cancelText: String = "取消",
        onCancel: (() -> Unit)? = null,
        onConfirm: () -> Unit
    ) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(confirmText) { _, _ -> onConfirm() }
            .setNegativeButton(cancelText) { _, _ -> onCancel?.invoke() }
            .show()
    }

    /** 单选列表弹窗，checkedIndex 为 -1 时不预选；选中一项即关闭并回调其下标 */
    fun showSingleChoice(
        activity: Activity,
        title: String,
        items: Array<String>,
        checkedIndex: Int = -1,
        cancelText: String = "取消",
        onSelect: (Int) -> Unit
    ) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(items, checkedIndex) { dialog, which ->
                dialog.dismiss()
                onSelect(which)
            }
            .setNegativeButton(cancelText, null)
            .show()
    }
}
