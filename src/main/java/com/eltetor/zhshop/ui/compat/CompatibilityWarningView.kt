/*
 * A red rounded block, built in code, that warns when the SDK-level check reports BLOCK. It starts
 * hidden, and bind decides whether to show it and what text it shows.
 */
package com.eltetor.zhshop.ui.compat

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.eltetor.zhshop.util.compat.AppCompatibilityChecker

/**
 * 版本门槛（API）警告以红色警告块呈现：
 *  - 若不兼容（API 门槛 BLOCK）：红色醒目警告块，展示真实不兼容原因。
 *  - 若兼容（API OK）：不显示。
 */
class CompatibilityWarningView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Used to turn dp values into pixels. For example, 14dp at density 2.0 becomes 28px of
     * horizontal padding.
     */
    private val density = resources.displayMetrics.density
    private val tvTitle: TextView
    private val tvDetail: TextView

    init {
        orientation = VERTICAL
        val padH = (14f * density).toInt()
        val padV = (10f * density).toInt()
        setPadding(padH, padV, padH, padV)

        val bgShape = GradientDrawable().apply {
            // The radius is truncated to whole pixels before it is set, so 8dp at density 1.5
            // gives 12px.
            cornerRadius = (8f * density).toInt().toFloat()
            setColor(android.graphics.Color.parseColor("#FF3A2A"))
        }
        background = bgShape

        tvTitle = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // Passing the current typeface keeps the default font family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, (4f * density).toInt())
        }
        tvDetail = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setLineSpacing(2f * density, 1f)
        }
        addView(tvTitle)
        addView(tvDetail)
        // The view stays hidden until bind finds a BLOCK result.
        visibility = View.GONE
    }

    /** 根据检测结果（以 SDK/API 版本门槛为准）显示或隐藏警告。 */
    fun bind(result: AppCompatibilityChecker.Result) {
        // Only the BLOCK level shows the warning, and any other sdk level hides it.
        if (result.sdk != AppCompatibilityChecker.Level.BLOCK) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        (background as? GradientDrawable)?.setColor(android.graphics.Color.parseColor("#FF3A2A"))
        tvTitle.text = "不兼容"
        // The fallback text is used when the checker gives no sdkMessage.
        tvDetail.text = result.sdkMessage ?: "设备系统版本过低，暂不支持此应用"
    }
}
