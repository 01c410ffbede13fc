/*
 * Moves a view below the status bar by adding the status-bar inset height to either its top margin
 * or its top padding. The value the view had at the first call is kept per view. Each time insets
 * arrive, and on each later call, the inset is added to that base, so it never adds up twice. Each
 * call sets a new listener, which replaces the earlier one, and then asks for an insets pass.
 */
package com.eltetor.zhshop.util

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.WeakHashMap

/**
 * 状态栏顶部遮挡处理：
 * - applyStatusBarTopInset：给 View 加 topMargin
 * - applyStatusBarTopPadding：给 View 加 paddingTop
 * 每次调用都会注册最新 listener，替换之前的 listener。
 */
object SystemBarInsets {

    /**
     * The maps hold their keys weakly, so a view's saved base goes away once the view itself is
     * collected.
     */
    private val originalTopMap = WeakHashMap<View, Int>()
    private val originalPaddingTopMap = WeakHashMap<View, Int>()

    fun applyStatusBarTopInset(view: View) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // getOrPut keeps only the first margin it sees. Example: a margin of 16 with a 72px inset
        // gives 88 on every pass, never 160.
        originalTopMap.getOrPut(view) { lp.topMargin }

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // If the view's layout params are no longer MarginLayoutParams, the insets pass
            // through unchanged.
            val mlp = v.layoutParams as? ViewGroup.MarginLayoutParams ?: return@setOnApplyWindowInsetsListener insets
            mlp.topMargin = (originalTopMap[v] ?: 0) + statusBar.top
            // Setting layoutParams again is what makes the view lay itself out with the new
            // margin.
            v.layoutParams = mlp
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    fun applyStatusBarTopPadding(view: View) {
        originalPaddingTopMap.getOrPut(view) { view.paddingTop }

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val basePaddingTop = originalPaddingTopMap[v] ?: 0
            v.setPadding(
                v.paddingLeft,
                basePaddingTop + statusBar.top,
                v.paddingRight,
                v.paddingBottom
            )
            // The insets are returned without being consumed.
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
