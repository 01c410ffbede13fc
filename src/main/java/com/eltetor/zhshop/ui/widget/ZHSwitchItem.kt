package com.eltetor.zhshop.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

/**
 * 带开关的设置列表项：左侧标题与可选说明，右侧开关；点击整行即切换开关。
 */
class ZHSwitchItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val titleView: TextView
    private val subtitleView: TextView
    private val switchView: SwitchCompat
    private var onCheckedChange: ((Boolean) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padH = (16 * density).toInt()
        val padV = (10 * density).toInt()
        setPadding(padH, padV, padH, padV)

        // 水波纹效果
        val tv = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        setBackgroundResource(tv.resourceId)

        titleView = TextView(context).apply {
            textSize = 14f
            setTextColor(Color.parseColor("#F0FFFFFF"))
        }
        subtitleView = TextView(context).apply {
            textSize = 12f
            setTextColor(Color.parseColor("#66FFFFFF"))
            visibility = GONE
        }
        val titleGroup = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(titleView)
            addView(subtitleView)
        }
        switchView = SwitchCompat(context).apply {
            setOnCheckedChangeListener { _, checked -> onCheckedChange?.invoke(checked) }
        }
        addView(titleGroup, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(switchView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener { if (isEnabled) switchView.toggle() }
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    /** 设置说明文字，空串时隐藏 */
    fun setSubtitle(subtitle: String) {
        subtitleView.text = subtitle
        subtitleView.visibility = if (subtitle.isEmpty()) GONE else VISIBLE
    }

    /** 设置开关状态；已注册的监听会收到变化 */
    fun setChecked(checked: Boolean) {
        switchView.isChecked = checked
    }

    fun isChecked(): Boolean = switchView.isChecked

    /** 注册开关变化监听，替换之前的监听 */
    fun setOnCheckedChange(listener: (Boolean) -> Unit) {
        onCheckedChange = listener
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        switchView.isEnabled = enabled
    }
}
