/*
 * Shows loading placeholders with a moving shimmer in two ways: it fills a container with repeated
 * skeleton rows, or it wraps an existing view where it stands. Both ways build the same endlessly
 * repeating shimmer and start it. showShimmer is undone by hideShimmer. showShimmerOnView is
 * undone by hideShimmerFromView, which needs the layout that showShimmerOnView returned so it can
 * put the wrapped view back.
 */
package com.eltetor.zhshop.util

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerFrameLayout
import com.eltetor.zhshop.R

object ShimmerHelper {

    /**
     * 创建“灵”风格 shimmer：
     * - 左 -> 右（正值视觉方向）
     * - 流光飘逸感：alpha + duration + tilt
     */
    private fun createLingStyleShimmer(): Shimmer {
        // The repeat count is INFINITE, so the animation runs until a hide method calls
        // stopShimmer.
        return Shimmer.AlphaHighlightBuilder()
            .setDuration(1500L)         // 流动一圈的时间（越大越飘逸）
            .setTilt(15f)              // 正值：扫描方向
            .setRepeatCount(ValueAnimator.INFINITE)
            .setHighlightAlpha(0.25f)   // 高亮强度（越大越“亮一条”）
            .setBaseAlpha(1f)          // 底色强度（越小越“顺滑融合”）
            .build()
    }

    fun showShimmer(
        container: ViewGroup,
        itemCount: Int = 5,
        layoutRes: Int = R.layout.item_app_shimmer
    ): ShimmerFrameLayout {

        // Removes any earlier shimmer layer first, so repeated calls replace it rather than
        // stacking layers.
        hideShimmer(container)

        val shimmerLayout = ShimmerFrameLayout(container.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setShimmer(createLingStyleShimmer())
        }

        val inflater = LayoutInflater.from(container.context)
        repeat(itemCount) {
            // Passing the parent with attachToRoot false lets the inflated root keep the layout
            // params declared in layoutRes; addView then attaches it.
            val skeletonView = inflater.inflate(layoutRes, shimmerLayout, false)
            shimmerLayout.addView(skeletonView)
        }

        // The layer is added as the container's last child. If itemCount is 0, an empty animating
        // layer is still added.
        container.addView(shimmerLayout)
        shimmerLayout.startShimmer()
        return shimmerLayout
    }

    /**
     * Only the first ShimmerFrameLayout child is removed. Returning right away also stops the loop
     * from running on after the indices shift.
     */
    fun hideShimmer(container: ViewGroup) {
        for (i in 0 until container.childCount) {
            val v = container.getChildAt(i)
            if (v is ShimmerFrameLayout) {
                v.stopShimmer()
                container.removeView(v)
                return
            }
        }
    }

    fun showShimmerOnView(targetView: View): ShimmerFrameLayout {
        // A view with no parent cannot be swapped, so a detached layout that was never started is
        // returned. hideShimmerFromView returns at once for it, because it has no parent.
        val parent = targetView.parent as? ViewGroup ?: return ShimmerFrameLayout(targetView.context)

        val shimmerLayout = ShimmerFrameLayout(targetView.context).apply {
            // The wrapper takes the target's layout params, so it fills the same slot in the
            // parent.
            layoutParams = targetView.layoutParams
            setShimmer(createLingStyleShimmer())
        }

        // The index is read before removal so the wrapper goes back in the same position among its
        // siblings. The target must leave its parent before it can be added to the wrapper,
        // because a view has only one parent.
        val originalIndex = parent.indexOfChild(targetView)
        parent.removeView(targetView)

        shimmerLayout.addView(targetView)
        parent.addView(shimmerLayout, originalIndex)

        shimmerLayout.startShimmer()
        return shimmerLayout
    }

    fun hideShimmerFromView(shimmerLayout: ShimmerFrameLayout) {
        val parent = shimmerLayout.parent as? ViewGroup ?: return
        // Expects the wrapped view at child 0, where showShimmerOnView put it.
        val contentView = shimmerLayout.getChildAt(0) ?: return

        shimmerLayout.stopShimmer()
        val index = parent.indexOfChild(shimmerLayout)
        parent.removeView(shimmerLayout)
        shimmerLayout.removeView(contentView)

        // The wrapper's params are the ones first taken from this view, so giving them back
        // restores its original place.
        contentView.layoutParams = shimmerLayout.layoutParams
        parent.addView(contentView, index)
    }
}
