package com.eltetor.zhshop.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 空状态视图：上方一个大号表情图标，下方一行提示文字。
 */
class ZHEmptyState @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val iconView: TextView
    private val messageView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        iconView = TextView(context).apply {
            textSize = 40f
            gravity = Gravity.CENTER
            text = "📭"
        }
        messageView = TextView(context).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#99FFFFFF"))
            text = "暂无内容"
        }
        addView(iconView)
        addView(messageView)
    }

    fun setMessage(message: String) {
        messageView.text = message
    }

    fun setIcon(icon: String) {
        iconView.text = icon
    }
}
