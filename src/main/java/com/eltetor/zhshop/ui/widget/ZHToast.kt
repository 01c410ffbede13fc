package com.eltetor.zhshop.ui.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.eltetor.zhshop.R

/**
 * ZH 风格的提示条：成功 / 错误 / 警告 / 信息四种底色，文字前带对应符号。
 */
object ZHToast {

    fun showSuccess(ctx: Context, msg: String) = show(ctx, "✓ $msg", R.drawable.bg_toast_success)

    fun showError(ctx: Context, msg: String) = show(ctx, "✕ $msg", R.drawable.bg_toast_error)

    fun showWarn(ctx: Context, msg: String) = show(ctx, "! $msg", R.drawable.bg_toast_warning)

    fun showInfo(ctx: Context, msg: String) = show(ctx, "i $msg", R.drawable.bg_toast_info)

    private fun show(ctx: Context, text: String, background: Int) {
        val app = ctx.applicationContext
        val density = app.resources.displayMetrics.density
        val label = TextView(app).apply {
            this.text = text
            textSize = 14f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setBackgroundResource(background)
            val padH = (16 * density).toInt()
            val padV = (10 * density).toInt()
            setPadding(padH, padV, padH, padV)
        }
        @Suppress("DEPRECATION")
        Toast(app).apply {
            duration = Toast.LENGTH_SHORT
            view = label
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, (64 * density).toInt())
        }.show()
    }
}
