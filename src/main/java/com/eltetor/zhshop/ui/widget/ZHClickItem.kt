/*
 * A RelativeLayout settings row built entirely in code. It puts a title with an optional subtitle
 * at the start, and at the end either a value text or an arrow, which share one position. The
 * property setters push text into the child views and toggle visibility, so at most one of value
 * and arrow is shown and an empty subtitle collapses. The row uses the theme's selectable
 * background and is clickable and focusable.
 */
package com.eltetor.zhshop.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * 可点击的设置列表项：左侧标题+说明，中间留白，右侧可选的当前值或箭头，带水波纹效果。
 */
class ZHClickItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density

    /**
     * Assigned in init after the property declarations; the initial empty values don't run the
     * setters, so the views are never touched before they exist.
     */
    private val titleView: TextView
    private val subtitleView: TextView
    private val valueView: TextView
    private val arrowView: TextView

    /**
     * The JVM setter is renamed because the explicit setTitle(String) below would otherwise clash
     * with the generated one; the same holds for subtitle and valueText.
     */
    @set:JvmName("assignTitle") var title: String = ""
        set(v) { field = v; titleView.text = v }

    @set:JvmName("assignSubtitle") var subtitle: String = ""
        set(v) { field = v; subtitleView.text = v; subtitleView.visibility = if (v.isNotEmpty()) VISIBLE else GONE }

    /**
     * A non-empty value hides the arrow; clearing the value brings the arrow back only if
     * showArrow is true.
     */
    @set:JvmName("assignValueText") var valueText: String = ""
        set(v) { field = v; if (v.isNotEmpty()) { valueView.text = v; valueView.visibility = VISIBLE; arrowView.visibility = GONE } else { valueView.visibility = GONE; arrowView.visibility = if (showArrow) VISIBLE else GONE } }

    fun setTitle(text: String) { title = text }
    fun setSubtitle(text: String) { subtitle = text }
    fun setValueText(text: String) { valueText = text }

    /**
     * Turning the arrow on takes effect only while valueText is empty.
     */
    var showArrow: Boolean = true
        set(v) { field = v; arrowView.visibility = if (v && valueText.isEmpty()) VISIBLE else GONE }

    init {
        val padH = (16 * density).toInt()
        val padV = (14 * density).toInt()
        setPadding(padH, padV, padH, padV)

        // 水波纹效果
        val tv = TypedValue()
        // Passing true for resolveRefs yields the drawable's resource id, which
        // setBackgroundResource needs to show the ripple.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        setBackgroundResource(tv.resourceId)
        isClickable = true
        isFocusable = true

        // 左侧标题 + 说明
        titleView = TextView(context).apply {
            textSize = 14f
            setTextColor(Color.parseColor("#F0FFFFFF"))
            // Font padding is dropped so the title and subtitle stack with only the 4dp margin
            // between them.
            includeFontPadding = false
        }
        subtitleView = TextView(context).apply {
            textSize = 12f
            setTextColor(Color.parseColor("#66FFFFFF"))
            visibility = GONE
            includeFontPadding = false
        }
        val titleGroup = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(subtitleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (4 * density).toInt()
            })
        }

        // 右侧当前值
        valueView = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.parseColor("#FF6B6B"))
            visibility = GONE
            includeFontPadding = false
        }

        // 右侧箭头
        arrowView = TextView(context).apply {
            text = "›"
            textSize = 20f
            setTextColor(Color.parseColor("#99FFFFFF"))
            includeFontPadding = false
        }

        // 布局：左侧标题 → 中间留白 → 右侧值/箭头
        addView(titleGroup, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_START)
            addRule(CENTER_VERTICAL)
            marginEnd = (48 * density).toInt() // 中间留出 48dp 空隙，左右区域清晰分离
        })
        addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_END)
            addRule(CENTER_VERTICAL)
        })
        // Uses the same rules as valueView, so the two views overlap and rely on the setters to
        // keep one hidden.
        addView(arrowView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_END)
            addRule(CENTER_VERTICAL)
        })
    }
}
