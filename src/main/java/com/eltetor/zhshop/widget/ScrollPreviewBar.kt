/*
 * Draws a scroll indicator over a bound RecyclerView, either as a short arc around the view's
 * center or as a thin rounded bar along its right edge. attachTo reuses or creates one overlay per
 * parent and calls bindRecyclerView, which registers a scroll listener. Each real scroll refreshes
 * the cached scroll numbers and calls show, which fades the view in, widens the thumb through
 * expandFactor and schedules fadeOut. onDraw turns the numbers into a progress and a thumb ratio
 * for one of the two draw methods, and onDetachedFromWindow cancels animations and drops the
 * listener and the RecyclerView reference.
 */
package com.eltetor.zhshop.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * App 风格滚动预览条：胶囊轨道 + 动态高亮滑块，支持圆环/直角两种模式，
 * 直角模式紧贴 RecyclerView 右边缘、自适应高度。
 *
 * 每次尝试绘制前校验 RecyclerView 是否真可滚动（内容高度 > 视口高度），
 * 不可滚动则不绘制，避免内容刚好铺满时仍显示"一截轨道在中间"这种残影。
 */
class ScrollPreviewBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Set only by bindRecyclerView and cleared on detach; while null, onDraw draws nothing and
     * updateScrollState does nothing.
     */
    private var recyclerView: RecyclerView? = null
    private var isRound = false

    /**
     * Snapshot filled by updateScrollState from the RecyclerView's compute methods, in the units
     * its layout manager reports; onDraw re-reads range and extent live when these are zero or
     * less.
     */
    private var scrollRange = 0
    private var visibleRange = 0
    private var scrollOffset = 0

    /**
     * Density multiplier; every size in this view is written as a dp value times this.
     */
    private val dp = context.resources.displayMetrics.density

    // ===== 缓存 Shader，仅在尺寸变化时重新创建 =====
    private var cachedStraightWidth = 0
    private var cachedStraightHeight = 0

    // ===== 画笔（全部复用） =====
    private val arcTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_TRACK
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * dp
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * The stroke widths of the arc glow and arc thumb paints are overwritten on every arc frame
     * from expandFactor, so the values set here only hold until the first draw.
     */
    private val arcGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_GLOW
        style = Paint.Style.STROKE
        strokeWidth = 8f * dp
        strokeCap = Paint.Cap.ROUND
    }
    private val arcThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_PRIMARY
        style = Paint.Style.STROKE
        strokeWidth = 3.6f * dp
        strokeCap = Paint.Cap.ROUND
    }
    private val rectTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_TRACK
        style = Paint.Style.FILL
    }
    private val rectTrackStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_TRACK_BORDER
        style = Paint.Style.STROKE
        strokeWidth = 0.8f * dp
    }
    private val rectGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_GLOW
        style = Paint.Style.FILL
    }
    private val rectThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_PRIMARY
        style = Paint.Style.FILL
    }

    // ===== 显隐 & 展开动画 =====
    private var expandFactor = 0f
    /**
     * Only one expand or collapse animation is kept; show and fadeOut cancel the current one
     * before starting a new one from the current expandFactor.
     */
    private var expandAnimator: ValueAnimator? = null
    /**
     * Milliseconds between the last show call and the start of fadeOut.
     */
    private val hideDelay = 1200L
    /**
     * Skips the fade when the view has been detached by the time the delayed callback runs.
     */
    private val hideRunnable = Runnable {
        if (!isAttachedToWindowCompat()) return@Runnable
        fadeOut()
    }

    // ===== 圆环参数 =====
    private val arcHalfSweep = 52f

    // ===== 滚动监听器 =====
    private var scrollListener: RecyclerView.OnScrollListener? = null

    // ===== 复用的 RectF，避免 onDraw 里频繁分配 =====
    private val arcRect = RectF()
    /**
     * Reused by the draw methods so onDraw allocates no rectangles per frame.
     */
    private val rectFTrack = RectF()
    private val rectFThumb = RectF()
    private val rectFGlow = RectF()

    init {
        // Renders the view into a hardware layer, which the alpha fades from show and fadeOut then
        // act on.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * 绑定 RecyclerView。可重复调用，内部会先 remove 旧 listener 再添加新的。
     */
    fun bindRecyclerView(rv: RecyclerView, round: Boolean) {
        // Compared before isRound is overwritten; a mode switch alone redraws without touching the
        // listener.
        val modeChanged = isRound != round
        isRound = round

        // listener 配对：先 remove 旧的，再 add 新的，避免重复监听导致多次 show/重绘
        val old = recyclerView
        // The listener is only replaced for a different RecyclerView; binding the same one again
        // keeps the existing listener, so no duplicate callbacks are added.
        if (old !== rv) {
            scrollListener?.let { l ->
                old?.removeOnScrollListener(l)
            }
            val listener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    // Zero-delta callbacks, which RecyclerView sends after layout passes, are
                    // ignored so a relayout does not pop the bar into view.
                    if (dx == 0 && dy == 0) return
                    updateScrollState()
                    show()
                }
            }
            rv.addOnScrollListener(listener)
            scrollListener = listener
            recyclerView = rv
        }

        if (modeChanged) invalidate()
        // A rebind refreshes the numbers and redraws, but does not call show, so the bar stays at
        // its current alpha.
        updateScrollState()
    }

    companion object {
        private const val COLOR_PRIMARY = 0xFF00E5FF.toInt()
        private const val COLOR_ACCENT = 0xFF00B0FF.toInt()
        private const val COLOR_TRACK = 0x22FFFFFF
        private const val COLOR_TRACK_BORDER = 0x14FFFFFF
        private const val COLOR_GLOW = 0x5500E5FF

        /** 统一 attach 到 parent 的入口：保证每个 parent 内的 overlay 是唯一的、且 listener 只有一份。 */
        fun attachTo(parent: ViewGroup, recyclerView: RecyclerView, isRound: Boolean) {
            // Any failure while finding, creating, adding or binding is swallowed, so the caller
            // gets no signal that the overlay is missing.
            try {
                // 先找到同一父容器内已有的 ScrollPreviewBar；有则直接复用
                var found: ScrollPreviewBar? = null
                // Only the first ScrollPreviewBar child is reused; a new one is created only when
                // the parent has none.
                for (i in 0 until parent.childCount) {
                    val c = parent.getChildAt(i)
                    if (c is ScrollPreviewBar) {
                        found = c
                        break
                    }
                }

                val bar = found ?: ScrollPreviewBar(parent.context).also {
                    it.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // A new bar starts fully transparent; onDraw returns early at this alpha, so
                    // nothing shows until the first scroll calls show.
                    it.alpha = 0f
                    try { parent.addView(it) } catch (_: Throwable) {}
                }
                bar.bindRecyclerView(recyclerView, isRound)
            } catch (_: Throwable) {
                // 静默失败：即使触发崩溃也不能影响主流程
            }
        }
    }

    /**
     * Reports not attached if the check itself throws.
     */
    private fun isAttachedToWindowCompat(): Boolean = try {
        isAttachedToWindow()
    } catch (_: Throwable) {
        false
    }

    /** 同步滚动信息；待绘制时再决定是否显示，不在这里碰 alpha。 */
    private fun updateScrollState() {
        val rv = recyclerView ?: return
        scrollRange = rv.computeVerticalScrollRange()
        visibleRange = rv.computeVerticalScrollExtent()
        scrollOffset = rv.computeVerticalScrollOffset()
        invalidate()
    }

    private fun show() {
        if (!isAttachedToWindowCompat()) return
        removeCallbacks(hideRunnable)
        // A fade-in is skipped once the view is almost opaque, so rapid scroll events do not
        // restart it.
        if (alpha < 0.95f) {
            animate().cancel()
            animate().alpha(1f).setDuration(160).setInterpolator(DecelerateInterpolator()).start()
        }
        // The expand animation starts only when not already running, and starts from the current
        // expandFactor, so an interrupted collapse reverses smoothly.
        if (expandFactor < 0.95f && (expandAnimator == null || !expandAnimator!!.isRunning)) {
            expandAnimator?.cancel()
            expandAnimator = ValueAnimator.ofFloat(expandFactor, 1f).apply {
                duration = 180
                interpolator = DecelerateInterpolator()
                addUpdateListener {
                    expandFactor = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }
        // Each scroll pushes the hide back, so the bar stays while scrolling continues and fades
        // 1200 ms after the last scroll.
        postDelayed(hideRunnable, hideDelay)
    }

    private fun fadeOut() {
        if (!isAttachedToWindowCompat()) return
        animate().cancel()
        animate().alpha(0f).setDuration(450).setInterpolator(DecelerateInterpolator()).start()
        // Collapsing is skipped when the thumb is already nearly narrow.
        if (expandFactor > 0.05f) {
            expandAnimator?.cancel()
            expandAnimator = ValueAnimator.ofFloat(expandFactor, 0f).apply {
                duration = 350
                interpolator = DecelerateInterpolator()
                addUpdateListener {
                    expandFactor = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShaders(w, h)
    }

    /**
     * Both shaders span the whole view, so the thumb's color depends on where it sits: the linear
     * one runs from the view's top to its bottom, and the sweep one is centered where the arc is
     * centered.
     */
    private fun updateShaders(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        cachedStraightWidth = w
        cachedStraightHeight = h

        val verticalShader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(COLOR_PRIMARY, COLOR_ACCENT),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        rectThumbPaint.shader = verticalShader

        val sweepShader = SweepGradient(
            w / 2f, h / 2f,
            intArrayOf(COLOR_ACCENT, COLOR_PRIMARY, COLOR_ACCENT),
            floatArrayOf(0f, 0.5f, 1f)
        )
        arcThumbPaint.shader = sweepShader
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn while the view is essentially invisible or has no size.
        if (alpha <= 0.01f || width <= 0 || height <= 0) return
        val rv = recyclerView ?: return

        // 实时同步滚动数据（防 listener 滞后）
        var sRange = scrollRange
        if (sRange <= 0) sRange = rv.computeVerticalScrollRange()
        var vRange = visibleRange
        if (vRange <= 0) vRange = rv.computeVerticalScrollExtent()
        val offset = rv.computeVerticalScrollOffset()

        // When the numbers say the list cannot scroll, a LinearLayoutManager is asked to confirm;
        // with any other layout manager nothing is drawn, and if the first and last items are both
        // fully visible nothing is drawn either. Otherwise drawing continues with the numbers as
        // they are.
        if (!(sRange > 0 && vRange > 0 && sRange > vRange)) {
            // 数据显示不可滚动 → 二次确认，防 RV 在异步更新数据
            val lm = rv.layoutManager as? LinearLayoutManager ?: return
            val itemCount = lm.itemCount
            val firstVisible = lm.findFirstCompletelyVisibleItemPosition()
            val lastVisible = lm.findLastCompletelyVisibleItemPosition()
            // 真·不可滚动：第一项在最顶、最后一项在最底
            if (firstVisible == 0 && lastVisible == itemCount - 1 && itemCount > 0) return
        }

        // For range 3000, extent 1000 and offset 500: progress is 500 / 2000 = 0.25 and thumbRatio
        // is 1000 / 3000 ≈ 0.333. The divisor is at least 1, so equal range and extent cannot
        // divide by zero.
        val progress = (offset.toFloat() / (sRange - vRange).coerceAtLeast(1)).coerceIn(0f, 1f)
        val thumbRatio = (vRange.toFloat() / sRange).coerceIn(0.06f, 0.95f)

        // Any exception from either draw method is swallowed, leaving the frame without a bar.
        try {
            if (isRound) drawOptimizedArcBar(canvas, progress, thumbRatio)
            else drawOptimizedStraightBar(canvas, progress, thumbRatio)
        } catch (_: Throwable) {
            // 静默降级：任何 Canvas 抛错都不能往外扔
        }
    }

    // ===== 圆环模式 =====
    private fun drawOptimizedArcBar(canvas: Canvas, progress: Float, thumbRatio: Float) {
        val cx = width / 2f
        val cy = height / 2f
        // The radius is inset by 4.5 dp from the smaller half-dimension, so thick strokes stay
        // inside the view.
        val radius = min(width, height) / 2f - 4.5f * dp
        if (radius <= 0f) return

        // Canvas angles run clockwise from the positive x axis, so the track spans from -52 to +52
        // degrees, a 104 degree arc centered on the right side of the circle.
        val startAngle = -arcHalfSweep
        val sweep = arcHalfSweep * 2f

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius)

        val w = (3.4f + expandFactor * 1.6f) * dp
        arcThumbPaint.strokeWidth = w
        arcGlowPaint.strokeWidth = (7f + expandFactor * 2.5f) * dp

        canvas.drawArc(arcRect, startAngle, sweep, false, arcTrackPaint)

        // With thumbRatio 0.333 the thumb covers about 34.7 degrees, inside the 12 to 88.4 degree
        // clamp; at progress 0.25 it starts at -52 + (104 - 34.7) * 0.25 ≈ -34.7 degrees.
        val thumbAngle = (sweep * thumbRatio).coerceIn(12f, sweep * 0.85f)
        val thumbStart = startAngle + (sweep - thumbAngle) * progress

        canvas.drawArc(arcRect, thumbStart, thumbAngle, false, arcGlowPaint)
        canvas.drawArc(arcRect, thumbStart, thumbAngle, false, arcThumbPaint)
    }

    // ===== 直角模式 =====
    private fun drawOptimizedStraightBar(canvas: Canvas, progress: Float, thumbRatio: Float) {
        val inset = 8f * dp
        // Despite their names, left0 holds the view width and top0 the view height.
        val left0: Float = width.toFloat()
        val top0: Float = height.toFloat()
        // 尺寸太小直接跳过，别浪费 Canvas 开销
        if (left0 <= 10f * dp || top0 <= inset * 2f) return

        val trackW = 3f * dp
        // The track is a 3 dp wide strip ending 3 dp from the right edge, inset 8 dp from top and
        // bottom.
        val trackRight = left0 - 3f * dp
        val trackLeft = trackRight - trackW
        val trackTop = inset
        val trackBottom = top0 - inset
        val trackH = trackBottom - trackTop
        if (trackH <= 0f) return

        val cornerR = 1.5f * dp

        rectFTrack.set(trackLeft, trackTop, trackRight, trackBottom)
        canvas.drawRoundRect(rectFTrack, cornerR, cornerR, rectTrackPaint)
        canvas.drawRoundRect(rectFTrack, cornerR, cornerR, rectTrackStrokePaint)

        // The thumb is at least 28 dp tall and at most 8 dp shorter than the track, with the upper
        // bound never below 28 dp. For a 400 dp track and ratio 0.333 it is about 133 dp.
        val thumbH = (trackH * thumbRatio).coerceIn(28f * dp, (trackH - 8f * dp).coerceAtLeast(28f * dp))
        val thumbTop = trackTop + (trackH - thumbH) * progress
        // The thumb widens from 3.2 dp to 5 dp as expandFactor goes from 0 to 1, and ends 2.5 dp
        // from the right edge, so it overhangs the track on both sides.
        val thumbW = (3.2f + expandFactor * 1.8f) * dp
        val thumbRight = left0 - 2.5f * dp
        val thumbLeft = thumbRight - thumbW
        val thumbR = thumbW / 2f

        rectFThumb.set(thumbLeft, thumbTop, thumbRight, thumbTop + thumbH)

        // The glow pad is zero when collapsed, so the glow only shows as the thumb expands.
        val glowPad = 2.5f * dp * expandFactor
        rectFGlow.set(
            thumbLeft - glowPad,
            thumbTop - glowPad,
            thumbRight + glowPad,
            thumbTop + thumbH + glowPad
        )
        canvas.drawRoundRect(rectFGlow, thumbR + glowPad, thumbR + glowPad, rectGlowPaint)
        canvas.drawRoundRect(rectFThumb, thumbR, thumbR, rectThumbPaint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detaching, recyclerView is null, so a reattached bar draws nothing until
        // bindRecyclerView is called again.
        removeCallbacks(hideRunnable)
        animate().cancel()
        expandAnimator?.cancel()
        scrollListener?.let { l ->
            try { recyclerView?.removeOnScrollListener(l) } catch (_: Throwable) {}
        }
        scrollListener = null
        recyclerView = null
    }

    /**
     * Returning false lets every touch pass through to the views under the overlay.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
