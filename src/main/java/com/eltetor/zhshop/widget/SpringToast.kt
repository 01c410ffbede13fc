package com.eltetor.zhshop.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.eltetor.zhshop.R

/**
 * 弹性提示：带图标与配色的自定义 Toast，出现时从下方弹入。
 * type：0 信息，1 成功，2 警告，3 错误。
 */
object SpringToast {

    fun show(context: Context, message: String, type: Int = 0) {
        val view = LayoutInflater.from(context).inflate(R.layout.toast_spring, null)
        val (bg, icon) = when (type) {
            1 -> R.drawable.bg_toast_success to R.drawable.ic_check_24
            2 -> R.drawable.bg_toast_warning to R.drawable.ic_warning_24
            3 -> R.drawable.bg_toast_error to R.drawable.ic_close_24
            else -> R.drawable.bg_toast_info to R.drawable.ic_info_24
        }
        val container = view.findViewById<android.view.View>(R.id.toast_container)
        container.setBackgroundResource(bg)
        view.findViewById<ImageView>(R.id.toast_icon).setImageResource(icon)
        view.findViewById<TextView>(R.id.toast_text).text = message
        container.startAnimation(AnimationUtils.loadAnimation(context, R.anim.spring_slide_up))
        Toast(context).apply {
            duration = Toast.LENGTH_SHORT
            @Suppress("DEPRECATION")
            this.view = view
        }.show()
    }
}
