/*
 * Paints a full-view background in two layers. The bottom layer is either a user-chosen image
 * (optionally blurred) or, if none is loaded, a three-stop red diagonal gradient that a looping
 * animator slides back and forth. A grey noise texture is drawn over it at low alpha.
 * onSizeChanged rebuilds the gradient shader and the noise and image matrices, attach and detach
 * start and stop the animator, and refresh() re-reads ZHSettings to reload the image and restart
 * or stop the animation.
 */
package com.eltetor.zhshop.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.eltetor.zhshop.util.ZHSettings
import java.io.InputStream
import java.util.Random

/**
 * ZHBackgroundView — 背景渲染引擎
 *
 * 渲染层级：
 *   1. 自定义图片背景（用户选择 + 可选模糊）；没有时绘制渐变背景（3色红渐变 + 平移动画）
 *   2. 噪点纹理（静态噪点位图，按视图尺寸拉伸）
 *
 * 各层通过 ZHSettings 控制显隐。
 */
class ZHBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density

    // ──── 渐变绘制 ────
    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
    }
    /**
     * Animated value in 0..1 that onDraw multiplies into the gradient's translation.
     */
    private var gradientOffset = 0f
    private var gradientAnimator: ValueAnimator? = null

    // ──── 噪点位图（128×128 基础纹理） ────
    private var noiseBitmap: Bitmap? = generateNoiseBitmap(128)
    private val noisePaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        alpha = 20 // 更淡的底纹，不干扰前景
    }
    private val noiseMatrix = Matrix()

    // ──── 自定义背景 ────
    private var customBitmap: Bitmap? = null
    private val customPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val customMatrix = Matrix()
    private val customRect = RectF()

    private fun generateNoiseBitmap(size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Because the seed is fixed, every instance and every run produces the same 128×128
        // pattern.
        val r = Random(42) // 固定种子 → 纹理稳定不闪烁
        for (y in 0 until size) {
            for (x in 0 until size) {
                val v = r.nextInt(256)
                bitmap.setPixel(x, y, Color.argb(255, v, v, v))
            }
        }
        return bitmap
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateGradient(w, h)
        updateNoiseScale(w, h)
        updateCustomBitmapScale(w, h)
    }

    /**
     * Centre-crop fit: the larger of the two scales makes the image cover both dimensions, and the
     * overflow is split evenly. For example, a 500×1000 bitmap in a 1000×1000 view gives scale 2,
     * so it is drawn 1000×2000 with dy = -500, cropping 500 px from the top and bottom. It returns
     * early with no bitmap or zero size, and onSizeChanged calls it again once the view has real
     * dimensions.
     */
    private fun updateCustomBitmapScale(w: Int, h: Int) {
        val bmp = customBitmap ?: return
        if (w <= 0 || h <= 0) return

        // 缩放位图以适配View尺寸
        val scaleX = w.toFloat() / bmp.width
        val scaleY = h.toFloat() / bmp.height
        val scale = maxOf(scaleX, scaleY) // 居中填充

        customMatrix.reset()
        customMatrix.postScale(scale, scale)
        val dx = (w - bmp.width * scale) / 2f
        val dy = (h - bmp.height * scale) / 2f
        customMatrix.postTranslate(dx, dy)

        customRect.set(0f, 0f, w.toFloat(), h.toFloat())
    }

    private fun updateGradient(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        // The shader is in view coordinates from the top-left to the bottom-right corner. CLAMP
        // extends the end colours past the corners, which matters once onDraw translates the
        // canvas.
        gradientPaint.shader = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            intArrayOf(
                Color.argb(180, 255, 120, 120),  // #ff7878 左上
                Color.argb(140, 200, 50, 50),    // #c83232 中间
                Color.argb(100, 160, 30, 30),    // #a01e1e 右下
            ),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Non-uniform scale that stretches the square noise bitmap to exactly w×h, so the aspect ratio
     * is not preserved.
     */
    private fun updateNoiseScale(w: Int, h: Int) {
        val bmp = noiseBitmap ?: return
        val scaleX = w.toFloat() / bmp.width
        val scaleY = h.toFloat() / bmp.height
        noiseMatrix.reset()
        noiseMatrix.postScale(scaleX, scaleY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startGradientAnimationIfNeeded()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gradientAnimator?.cancel()
        gradientAnimator = null
    }

    /**
     * Any previous animator is cancelled first, so repeated calls from attach and refresh() never
     * leave two animators driving gradientOffset. REVERSE with INFINITE makes the offset go 0→1→0
     * every 12 s.
     */
    private fun startGradientAnimationIfNeeded() {
        if (!ZHSettings.gradientBackground) return
        gradientAnimator?.cancel()
        gradientAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 6000L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                gradientOffset = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        // ──── 层1：自定义图片，若没有则绘制渐变 ────
        val hasCustom = customBitmap != null && !customBitmap!!.isRecycled
        if (hasCustom) {
            canvas.drawBitmap(customBitmap!!, customMatrix, customPaint)
        } else if (ZHSettings.gradientBackground) {
            canvas.save()
            // At offset 0.5 in a 1000×800 view, tx = 150 and ty = 120. The shader moves with the
            // translated canvas, so the gradient shifts down-right. Starting the rect at (-tx,
            // -ty) keeps the top-left of the view covered, and the part pushed past the right and
            // bottom edges is clipped.
            val tx = gradientOffset * width * 0.3f
            val ty = gradientOffset * height * 0.3f
            canvas.translate(tx, ty)
            canvas.drawRect(-tx, -ty, width.toFloat(), height.toFloat(), gradientPaint)
            canvas.restore()
        }

        // ──── 层2：噪点（独立设置，叠加在最上层） ────
        if (ZHSettings.noiseTexture) {
            noiseBitmap?.let { bmp ->
                canvas.drawBitmap(bmp, noiseMatrix, noisePaint)
            }
        }
    }

    /** 从URI加载自定义背景图片 */
    fun loadCustomBackground(uri: String, blur: Boolean) {
        // A blank URI clears the image so onDraw falls back to the gradient.
        if (uri.isBlank()) {
            // 空URI→清除自定义背景，回退到渐变
            customBitmap?.recycle()
            customBitmap = null
            invalidate()
            return
        }
        try {
            // A null stream leaves the current image untouched.
            val inputStream: InputStream = context.contentResolver.openInputStream(Uri.parse(uri)) ?: return
            // Each decoded dimension is halved; for example, a 4000×3000 photo decodes to
            // 2000×1500.
            val options = BitmapFactory.Options().apply { inSampleSize = 2 } // 降尺寸避免OOM
            val decoded = BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            // When decoding fails, the previous customBitmap stays in use.
            if (decoded == null) return

            val final = if (blur) {
                blurBitmap(decoded, 25f).also { decoded.recycle() }
            } else decoded

            // The old bitmap is recycled only after the replacement is fully ready, so a failed
            // load above never leaves the view without its previous image.
            customBitmap?.recycle()
            customBitmap = final
            // If the view has not been laid out yet, this returns early and onSizeChanged sets the
            // matrix later.
            updateCustomBitmapScale(width, height)
            invalidate()
        } catch (e: Exception) {
            // Any exception in opening, decoding or blurring is only logged, and the previous
            // image is kept.
            e.printStackTrace()
        }
    }

    /** 图片模糊 — 3轮 box blur (近似 Gaussian)
     *  使用 getPixels 批量读取像素 + 下采样提速 */
    private fun blurBitmap(bitmap: Bitmap, radius: Float): Bitmap {
        // Blurs at quarter size and then scales back to the input's size. Three
        // horizontal-then-vertical box passes approximate a Gaussian. The input bitmap is not
        // recycled here; the caller does that.
        val w = bitmap.width
        val h = bitmap.height
        // 下采样到1/4以加速模糊，模糊后再拉伸
        val smallW = (w * 0.25f).toInt().coerceAtLeast(1)
        val smallH = (h * 0.25f).toInt().coerceAtLeast(1)
        // Bilinear filtering when shrinking also softens the image before the box passes.
        var small = Bitmap.createScaledBitmap(bitmap, smallW, smallH, true)

        val pixels = IntArray(smallW * smallH)
        small.getPixels(pixels, 0, smallW, 0, 0, smallW, smallH)

        val r = radius.toInt().coerceAtLeast(1)
        for (pass in 0 until 3) {
            boxBlurH(pixels, smallW, smallH, r)
            boxBlurV(pixels, smallW, smallH, r)
        }

        small.setPixels(pixels, 0, smallW, 0, 0, smallW, smallH)
        val result = Bitmap.createScaledBitmap(small, w, h, true)
        // createScaledBitmap may hand back the same object when sizes match, so small is recycled
        // only when it is a distinct bitmap.
        if (result != small) small.recycle()
        return result
    }

    /**
     * A sliding-window mean over 2r+1 pixels per row, with indices clamped so edge pixels repeat.
     * For example, with r = 1 and a row channel of [10, 20, 30], the first window (indices 0, 0,
     * 1) sums to 40 and outputs 13. Then adding index 2 and dropping index 0 gives 60, which
     * outputs 20. The work per pixel stays constant whatever r is.
     */
    private fun boxBlurH(pixels: IntArray, w: Int, h: Int, r: Int) {
        val out = IntArray(w * h)
        val div = 1f / (2 * r + 1)
        for (y in 0 until h) {
            var asum = 0; var rsum = 0; var gsum = 0; var bsum = 0
            for (x in -r..r) {
                val px = pixels[y * w + x.coerceIn(0, w - 1)]
                // ushr avoids sign extension of the alpha byte. Each average stays within 0..255,
                // so the repacked channels never overlap.
                asum += (px ushr 24) and 0xFF
                rsum += (px shr 16) and 0xFF
                gsum += (px shr 8) and 0xFF
                bsum += px and 0xFF
            }
            for (x in 0 until w) {
                out[y * w + x] =
                    ((asum * div).toInt() shl 24) or
                    ((rsum * div).toInt() shl 16) or
                    ((gsum * div).toInt() shl 8) or
                    (bsum * div).toInt()
                // After writing x, the window is shifted to cover x+1 by adding the pixel entering
                // on the right and removing the one leaving on the left.
                val next = pixels[y * w + (x + r + 1).coerceIn(0, w - 1)]
                val prev = pixels[y * w + (x - r).coerceIn(0, w - 1)]
                asum += ((next ushr 24) and 0xFF) - ((prev ushr 24) and 0xFF)
                rsum += ((next shr 16) and 0xFF) - ((prev shr 16) and 0xFF)
                gsum += ((next shr 8) and 0xFF) - ((prev shr 8) and 0xFF)
                bsum += (next and 0xFF) - (prev and 0xFF)
            }
        }
        // Results go to a separate buffer so that reads of the window always see unblurred input,
        // then are copied back in place for the next pass.
        System.arraycopy(out, 0, pixels, 0, w * h)
    }

    /**
     * Same sliding mean as boxBlurH, but down each column, with row indices clamped at the top and
     * bottom.
     */
    private fun boxBlurV(pixels: IntArray, w: Int, h: Int, r: Int) {
        val out = IntArray(w * h)
        val div = 1f / (2 * r + 1)
        for (x in 0 until w) {
            var asum = 0; var rsum = 0; var gsum = 0; var bsum = 0
            for (y in -r..r) {
                val px = pixels[y.coerceIn(0, h - 1) * w + x]
                asum += (px ushr 24) and 0xFF
                rsum += (px shr 16) and 0xFF
                gsum += (px shr 8) and 0xFF
                bsum += px and 0xFF
            }
            for (y in 0 until h) {
                out[y * w + x] =
                    ((asum * div).toInt() shl 24) or
                    ((rsum * div).toInt() shl 16) or
                    ((gsum * div).toInt() shl 8) or
                    (bsum * div).toInt()
                val next = pixels[(y + r + 1).coerceIn(0, h - 1) * w + x]
                val prev = pixels[(y - r).coerceIn(0, h - 1) * w + x]
                asum += ((next ushr 24) and 0xFF) - ((prev ushr 24) and 0xFF)
                rsum += ((next shr 16) and 0xFF) - ((prev shr 16) and 0xFF)
                gsum += ((next shr 8) and 0xFF) - ((prev shr 8) and 0xFF)
                bsum += (next and 0xFF) - (prev and 0xFF)
            }
        }
        System.arraycopy(out, 0, pixels, 0, w * h)
    }

    /**
     * Rebuilds both layers from the current ZHSettings. Turning the gradient off also resets
     * gradientOffset, so a later restart begins from an untranslated gradient.
     */
    fun refresh() {
        // 重新加载自定义背景
        val uri = ZHSettings.customBackgroundUri
        if (uri.isNotBlank()) {
            loadCustomBackground(uri, ZHSettings.customBackgroundBlur)
        } else {
            customBitmap?.recycle()
            customBitmap = null
        }
        // 重启渐变动画（如果开启）
        if (ZHSettings.gradientBackground) {
            startGradientAnimationIfNeeded()
        } else {
            gradientAnimator?.cancel()
            gradientAnimator = null
            gradientOffset = 0f
        }
        invalidate()
    }
}
