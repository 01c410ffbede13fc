/*
 * Builds a clickable button as a frame that centers one horizontal row holding an optional icon
 * and optional text, with its look set by a style, a size variant, an accent color and a corner
 * radius. Each property setter re-applies only the part it affects: the background and text color,
 * the padding and text size, or the icon tint. The init block reads the same properties from XML
 * attributes. Touches drive a hand-drawn ripple in dispatchDraw and, when ZHAnimator allows, scale
 * and elevation animators for press and release. onSizeChanged records the measured size, which
 * the automatic corner radius and the ripple extent depend on.
 */
package com.eltetor.zhshop.ui.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.eltetor.zhshop.R

import kotlin.math.max
import kotlin.math.sqrt

/**
 * ZHButton — MaterialButton 风格的按钮组件
 * 包含 3D 深按效果 + Material 水波纹 + 弹性回弹动画
 *
 *   <com.eltetor.zhshop.ui.widget.ZHButton
 *       android:id="@+id/btnConfirm"
 *       app:zhStyle="filled"
 *       app:zhSize="normal"
 *       app:buttonText="确定"
 *       app:accentColor="#FF6B6B" />
 */
class ZHButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Values accepted by style and sizeVariant, matching the ints read from XML in init; an
     * unknown style falls to the else branch in applyBackground, and an unknown size is treated as
     * normal.
     */
    companion object {
        const val STYLE_FILLED = 0
        const val STYLE_OUTLINED = 1
        const val STYLE_GHOST = 2
        const val SIZE_SMALL = 0
        const val SIZE_NORMAL = 1
        const val SIZE_LARGE = 2
    }

    // ─── 属性 ──────────────────────────────────────────────────────────
    @set:JvmName("assignStyle") var style: Int = STYLE_FILLED
        set(value) { if (field == value) return; field = value; applyBackground() }

    /**
     * Changing the variant resets padding, text size and minimum height, which replaces any text
     * size that came from the zhTextSize attribute.
     */
    var sizeVariant: Int = SIZE_NORMAL
        set(value) { if (field == value) return; field = value; applySizeVariant() }

    /**
     * The accent feeds the filled gradient, the outline stroke, the text color of the outlined and
     * ghost styles and the default icon tint, so both the background and the tint are rebuilt.
     */
    var accentColor: Int = ZHColors.AccentRed
        set(value) { if (field == value) return; field = value; applyBackground(); applyIconTint() }

    /**
     * The renamed JVM setter leaves the name free for the explicit setButtonText below; empty text
     * hides the text view and removes the icon's end margin.
     */
    @set:JvmName("assignButtonText") var buttonText: String = ""
        set(value) { if (field == value) return; field = value; textView.text = value; updateContentVisibility() }

    /** 角半径（像素），0 表示自动（取宽高较小者的一半，即完全圆角） */
    var cornerRadiusPx: Float = 0f
        set(value) { if (field == value) return; field = value; applyBackground() }

    /**
     * There is no equality check, so assigning the same drawable still re-applies visibility and
     * tint.
     */
    var iconDrawable: Drawable? = null
        set(value) { field = value; imageView.setImageDrawable(value); updateContentVisibility(); applyIconTint() }

    /**
     * Null makes the icon follow currentTextColor, which is white for the filled style and the
     * accent color otherwise.
     */
    var iconTint: Int? = null
        set(value) { field = value; applyIconTint() }

    /**
     * Invoked right after performClick on ACTION_UP, so a regular OnClickListener and this
     * callback both fire.
     */
    @set:JvmName("assignOnZHClick") var onZHClick: (() -> Unit)? = null

    /**
     * Plain setters exist beside the properties; the properties' renamed JVM setters avoid a
     * signature clash with them.
     */
    fun setStyle(style: Int) { this.style = style }
    fun setButtonText(text: String) { buttonText = text }
    fun setOnZHClick(listener: () -> Unit) { onZHClick = listener }

    /**
     * Pixels per dp, used for every dp constant below; for example, 6 dp at density 2 gives 12 px.
     */
    private val density = resources.displayMetrics.density

    // ─── 子视图 ─────────────────────────────────────────────────────────
    private val textView: TextView = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 14f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        gravity = Gravity.CENTER
        includeFontPadding = true
        isSingleLine = false
    }

    /**
     * Stays hidden until an icon drawable is set; CENTER_INSIDE only ever scales the icon down.
     */
    private val imageView: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        visibility = View.GONE
    }

    /**
     * The row keeps the icon to the left of the text and is the frame's only child, centered by
     * the frame's gravity.
     */
    private val contentRow: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }

    /**
     * This is the gap between icon and text; init overwrites it from iconPadding before the row is
     * built.
     */
    private var iconGapPx = (6f * density).toInt()

    // ─── 水波纹 ─────────────────────────────────────────────────────────
    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // dispatchDraw sets the alpha on each frame, and starting at 0 keeps the paint invisible
        // before any touch.
        alpha = 0
        style = Paint.Style.FILL
    }
    private var rippleX = 0f
    private var rippleY = 0f
    private var rippleRadius = 0f
    /**
     * The view's diagonal, set in onSizeChanged; the ripple stops growing once its radius reaches
     * this value.
     */
    private var rippleMaxRadius = 0f
    /**
     * True from ACTION_DOWN until UP, CANCEL, disabling or detaching; UP fires the click only
     * while this is still true.
     */
    private var isRippling = false

    // 按下/回弹动画，是否播放受 ZHAnimator 全局开关控制
    private val pressAnimSx: ObjectAnimator by lazy { ObjectAnimator.ofFloat(this, "scaleX", 1f, 0.92f).apply { duration = 100 } }
    private val pressAnimSy: ObjectAnimator by lazy { ObjectAnimator.ofFloat(this, "scaleY", 1f, 0.92f).apply { duration = 100 } }
    /**
     * Because the animator is lazy, its start value is the elevation at first use, and later
     * elevation changes do not update it.
     */
    private val pressAnimEl: ObjectAnimator by lazy { ObjectAnimator.ofFloat(this, "elevation", elevation, density * 2f).apply { duration = 100 } }
    private val releaseAnimSx: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(this, "scaleX", 0.92f, 1f).apply {
            duration = 250
            // An overshoot tension of 3 pushes the scale briefly above 1 before it settles.
            interpolator = OvershootInterpolator(3f)
        }
    }
    private val releaseAnimSy: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(this, "scaleY", 0.92f, 1f).apply {
            duration = 250
            interpolator = OvershootInterpolator(3f)
        }
    }
    /**
     * Ends at 6 dp, the same as the default elevation set in init.
     */
    private val releaseAnimEl: ObjectAnimator by lazy { ObjectAnimator.ofFloat(this, "elevation", density * 2f, density * 6f).apply { duration = 250 } }
    /**
     * Both stay zero until the first size change, so applyBackground uses the fixed radius until
     * then.
     */
    private var currentWidth = 0
    private var currentHeight = 0

    // ─── 初始化 ─────────────────────────────────────────────────────────
    init {
        // 读取 XML 属性
        val rawTextSize: Float
        // Each assignment runs through its property setter, so backgrounds and tints are rebuilt
        // while the attributes are read.
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.ZHButton)
            style = ta.getInt(R.styleable.ZHButton_zhStyle, STYLE_FILLED)
            sizeVariant = ta.getInt(R.styleable.ZHButton_zhSize, SIZE_NORMAL)
            // 默认主色
            accentColor = ta.getColor(R.styleable.ZHButton_accentColor, Color.parseColor("#FF6B6B"))
            buttonText = ta.getString(R.styleable.ZHButton_buttonText) ?: ""
            rawTextSize = ta.getDimension(R.styleable.ZHButton_zhTextSize, 0f)
            cornerRadiusPx = ta.getDimension(R.styleable.ZHButton_zhCornerRadius, 0f)
            iconDrawable = ta.getDrawable(R.styleable.ZHButton_iconSrc)
            // Int.MIN_VALUE marks the attribute as absent, so a tint whose color value equals it
            // is also treated as unset.
            val tintVal = ta.getColor(R.styleable.ZHButton_iconTint, Int.MIN_VALUE)
            if (tintVal != Int.MIN_VALUE) iconTint = tintVal
            // This is read before the row is built, so the icon's margin uses it.
            iconGapPx = ta.getDimensionPixelSize(R.styleable.ZHButton_iconPadding, (6f * density).toInt())
            ta.recycle()
        } else {
            rawTextSize = 0f
        }

        // Gives wrap-content layout params when none have been assigned yet.
        if (layoutParams == null) {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }

        minimumWidth = (60f * density).toInt()

        contentRow.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = iconGapPx
        })
        contentRow.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        addView(contentRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Runs even without attributes, so the normal padding, text size and minimum height are
        // always set.
        applySizeVariant()

        // This must run after applySizeVariant, which would otherwise overwrite it. The attribute
        // arrives in pixels and is applied as pixels, so no scaling is added again.
        if (rawTextSize > 0f) textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rawTextSize)

        // 默认弹起高度 6dp
        elevation = 6f * density
        // Called explicitly because the setters skip equal values: when every attribute matches
        // its default, no setter has built the background yet.
        applyBackground()
        updateContentVisibility()

        isClickable = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        currentWidth = w
        currentHeight = h
        // The background is rebuilt because the automatic radius depends on the measured size.
        applyBackground()
        // A 300 by 400 px view gives a diagonal of 500.
        rippleMaxRadius = sqrt((w * w + h * h).toDouble()).toFloat()
    }

    // ─── 尺寸区分 ───────────────────────────────────────────────────────
    private fun applySizeVariant() {
        // Padding and minimum height are in dp and text size is in sp; for example, normal at
        // density 2 gives 36 px horizontal padding, 20 px vertical padding and an 80 px minimum
        // height.
        val (hPad, vPad, textSize, minH) = when (sizeVariant) {
            SIZE_SMALL -> Quad(12f, 6f, 12f, 32f)
            SIZE_LARGE -> Quad(24f, 14f, 16f, 52f)
            else       -> Quad(18f, 10f, 14f, 40f)
        }
        setPadding(
            (hPad * density).toInt(), (vPad * density).toInt(),
            (hPad * density).toInt(), (vPad * density).toInt()
        )
        textView.textSize = textSize
        minimumHeight = (minH * density).toInt()
    }

    // ─── 禁用态 ─────────────────────────────────────────────────────────
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        isClickable = enabled
        // A disabled button is dimmed to 40% opacity, and any running press or release animation
        // is cancelled.
        alpha = if (enabled) 1f else 0.4f
        if (!enabled) {
            pressAnimSx.cancel(); pressAnimSy.cancel(); pressAnimEl.cancel()
            releaseAnimSx.cancel(); releaseAnimSy.cancel(); releaseAnimEl.cancel()
            isRippling = false
        }
    }

    // ─── 水波纹 + 弹性交互 ───────────────────────────────────────────────
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled button returns false here, so it consumes no touches.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                rippleX = event.x
                rippleY = event.y
                rippleRadius = 0f
                isRippling = true
                // The invalidate triggers dispatchDraw, which then grows the ripple frame by
                // frame.
                invalidate()
                // 3D 深按：降低 elevation + 缩小到 0.92
                if (ZHAnimator.isAnimEnabled(context)) {
                    pressAnimSx.start(); pressAnimSy.start(); pressAnimEl.start()
                }
            }
            MotionEvent.ACTION_UP -> {
                // The click fires only if no CANCEL, disabling or detaching has cleared the flag
                // since DOWN.
                if (isRippling) { performClick(); onZHClick?.invoke() }
                // 回弹 250ms，OvershootInterpolator
                if (ZHAnimator.isAnimEnabled(context)) {
                    releaseAnimSx.start(); releaseAnimSy.start(); releaseAnimEl.start()
                }
                // Clearing the flag stops the ripple at the next frame, so a quick tap shows only
                // a few ripple frames.
                isRippling = false; invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                isRippling = false; invalidate()
                if (ZHAnimator.isAnimEnabled(context)) {
                    releaseAnimSx.start(); releaseAnimSy.start(); releaseAnimEl.start()
                }
            }
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true
    }

    /**
     * Reports the click as handled whatever the superclass returns.
     */
    override fun performClick(): Boolean { super.performClick(); return true }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pressAnimSx.cancel(); pressAnimSy.cancel(); pressAnimEl.cancel()
        releaseAnimSx.cancel(); releaseAnimSy.cancel(); releaseAnimEl.cancel()
        isRippling = false
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (isRippling) {
            // Each frame adds a tenth of the diagonal. With a 500 px diagonal, the first frame
            // draws radius 50 at alpha 54, and the tenth draws radius 500 at alpha 0, after which
            // invalidation stops. The circle is drawn after the children, so it covers them.
            rippleRadius += rippleMaxRadius / 10f
            val progress = rippleRadius / rippleMaxRadius
            ripplePaint.alpha = max(0, 60 - (progress * 60f).toInt())
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint)
            if (rippleRadius < rippleMaxRadius) invalidate()
        }
    }

    // ─── 文字/图标显隐 ──────────────────────────────────────────────────
    private fun updateContentVisibility() {
        // An icon without text gets no end margin, so it stays centered.
        textView.visibility   = if (buttonText.isNotEmpty()) View.VISIBLE else View.GONE
        imageView.visibility  = if (iconDrawable != null) View.VISIBLE else View.GONE
        (imageView.layoutParams as? LinearLayout.LayoutParams)?.marginEnd =
            if (buttonText.isNotEmpty()) iconGapPx else 0
    }

    private fun applyIconTint() {
        // An explicit tint wins; otherwise the icon matches the text color of the current style.
        val tint = iconTint ?: currentTextColor()
        imageView.setColorFilter(tint)
    }

    private fun currentTextColor() = when (style) {
        STYLE_FILLED -> Color.WHITE
        else         -> accentColor
    }

    // ─── 圆角形 & 背景 ──────────────────────────────────────────────────
    private fun applyBackground() {
        // An explicit radius wins. Otherwise the radius is half the shorter side, so 120 by 40 px
        // gives 20 and a pill shape. Before the first size change, 9999 is used.
        val cr = if (cornerRadiusPx > 0f) cornerRadiusPx
        else if (currentWidth > 0 && currentHeight > 0) Math.min(currentWidth, currentHeight) / 2f
        else 9999f

        // The three named styles also set the text color to match applyIconTint's default, which
        // is white for filled and the accent otherwise.
        val bg: Drawable = when (style) {
            STYLE_FILLED -> build3DGradient(accentColor, cr,
                shadowDx = 30, shadowDy  = 25).also { textView.setTextColor(Color.WHITE) }
            STYLE_OUTLINED -> GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    ZHColors.PinkTop, ZHColors.PinkMid, ZHColors.PinkBottom
                )
            ).apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = cr
                setStroke((1.5f * density).toInt(), accentColor)
            }.also { textView.setTextColor(accentColor) }
            STYLE_GHOST -> GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    ZHColors.GhostTop, ZHColors.GhostBottom
                )
            ).apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = cr
            }.also { textView.setTextColor(accentColor) }
            else -> build3DGradient(accentColor, cr)
        }
        background = bg
        // The tint is re-applied because a style change alters the default icon color.
        applyIconTint()
    }

    // ─── 尺寸参数容器 ───────────────────────────────────────────────────
    private data class Quad(
        val a: Float, val b: Float, val c: Float, val d: Float
    )
}
