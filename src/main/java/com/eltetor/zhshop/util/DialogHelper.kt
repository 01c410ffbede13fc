/*
 * Gathers the app's feedback UI behind one object. Toasts and the message, confirm and choice
 * dialogs are forwarded to ZHToast and ZHDialog, while showCustomDialog itself builds and shows an
 * AlertDialog around a view the caller supplies. When no message is given, each toast helper fills
 * in a random line from a fixed pool for its kind.
 */
package com.eltetor.zhshop.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.eltetor.zhshop.ui.widget.ZHDialog
import com.eltetor.zhshop.ui.widget.ZHToast

/**
 * 对话框辅助类
 * -----------------------------------------------
 * 统一样式更美观的弹窗。Toast 与常用弹窗代理到 ZHToast / ZHDialog。
 */
object DialogHelper {

    private val successMsgs = arrayOf("搞定！✧(≖ ◡ ≖✿)", "已收到，收到请回复 '啾咪'", "操作成功，世界变得更美好了", "完成！今天又是愉快的一天", "成功！你的运气比昨天好了一点点")
    private val errorMsgs = arrayOf("咦？出了点小状况 ╮(╯_╰)╭", "网络它开小差了", "失败了，但别灰心，再来一次？", "服务器可能在喝咖啡，等等再试", "出了点状况，要不刷新看看？")
    private val warnMsgs = arrayOf("等等，好像少了点什么...", "这事儿得再想想 🤔", "嗯... 似乎还需要补充一下", "差一点点就完美了", "再看看，是不是漏了啥？")
    private val infoMsgs = arrayOf("温馨提示来啦", "小提示，不要眨眼哦", "提醒：你今天喝水了吗？", "提示：再仔细看看吧", "也许你需要知道这个")

    /**
     * Picks a uniformly random index. Every pool holds five lines, so the pick always finds an
     * element.
     */
    private fun random(arr: Array<String>): String = arr[arr.indices.random()]

    // ==================== Toast 层 ====================

    fun toastSuccess(ctx: Context, msg: String? = null) = ZHToast.showSuccess(ctx, msg ?: random(successMsgs))
    fun toastError(ctx: Context, msg: String? = null) = ZHToast.showError(ctx, msg ?: random(errorMsgs))
    fun toastWarn(ctx: Context, msg: String? = null) = ZHToast.showWarn(ctx, msg ?: random(warnMsgs))
    fun toastInfo(ctx: Context, msg: String? = null) = ZHToast.showInfo(ctx, msg ?: random(infoMsgs))

    // ==================== 通用弹窗 ====================

    fun showCustomDialog(activity: Activity, view: View, cancelable: Boolean = true): AlertDialog {
        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(cancelable)
            .create()

        // The window is sized in a show listener, registered before show() below, so it runs on
        // this showing. A null window keeps the default layout.
        dialog.setOnShowListener {
            val window = dialog.window ?: return@setOnShowListener
            // A transparent window background lets the custom view's own shape and corners show
            // through.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val metrics = activity.resources.displayMetrics
            val density = metrics.density
            val widthDp = metrics.widthPixels / density

            // Narrower screens give the dialog a larger share of the width. For example, 1080 px
            // at density 3 is 360 dp, which gives 0.88 and a dialog 950 px wide.
            val widthPercent = when {
                widthDp <= 320 -> 0.95f
                widthDp <= 480 -> 0.88f
                else -> 0.8f
            }

            val dialogWidth = (metrics.widthPixels * widthPercent).toInt()
            window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.CENTER)
        }

        // The returned dialog is already showing, so callers can dismiss it or pass it to
        // styleButtons.
        dialog.show()
        return dialog
    }

    /**
     * 显示消息弹窗（替代 AlertDialog）
     */
    fun showMessageDialog(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String = "好的",
        onPositive: (() -> Unit)? = null
    ) {
        ZHDialog.showMessage(activity, title, message, positiveText, onPositive)
    }

    /**
     * 显示带确认/取消按钮的弹窗（替代 AlertDialog）
     */
    fun showConfirmDialog(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String = "确定",
        negativeText: String = "取消",
        onPositive: () -> Unit,
        onNegative: (() -> Unit)? = null
    ) {
        // onPositive and onNegative are passed on as ZHDialog's onConfirm and onCancel.
        ZHDialog.showConfirm(activity, title, message, positiveText, negativeText, onConfirm = onPositive, onCancel = onNegative)
    }

    /**
     * 显示选择弹窗（替代 AlertDialog）
     */
    fun showChoiceDialog(
        activity: Activity,
        title: String,
        options: Array<String>,
        currentIndex: Int = -1,
        negativeText: String = "取消",
        onSelect: (Int) -> Unit
    ) {
        ZHDialog.showSingleChoice(activity, title, options, currentIndex, negativeText, onSelect = onSelect)
    }

    fun styleButtons(dialog: AlertDialog) {
        // Both buttons are null-checked and any exception is swallowed, so a dialog without these
        // buttons is simply left unstyled.
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#58A6FF"))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#8B949E"))
        } catch (_: Exception) {}
    }
}
