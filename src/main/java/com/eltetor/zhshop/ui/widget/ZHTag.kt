package com.eltetor.zhshop.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * 胶囊形小标签（板块名、楼层号、“已拒绝”等），半透明强调红底 + 强调红字。
 */
class ZHTag @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density

    init {
        textSize = 11f
        gravity = Gravity.CENTER
        setSingleLine()
        setTextColor(ZHColors.AccentRed)
        val padH = (8 * density).toInt()
        val padV = (2 * density).toInt()
        setPadding(padH, padV, padH, padV)
        background = GradientDrawable().apply {
            cornerRadius = 999f
            setColor(Color.argb(40, Color.red(ZHColors.AccentRed), Color.green(ZHColors.AccentRed), Color.blue(ZHColors.AccentRed)))
        }
    }

    /** 设置标签文字 */
    fun setTagText(text: String) {
        this.text = text
    }
}
