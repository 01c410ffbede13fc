/*
 * Chooses between a wheel-style scaled list and a plain list for WearableRecyclerView screens, and
 * applies that choice. getStyle reads a user override from private SharedPreferences and otherwise
 * falls back to the round-screen check in systemDefault; setStyle writes that override.
 * applyToRecyclerView swaps the LayoutManager only when the chosen style differs from the one
 * recorded in a view tag, and carries the scroll state across. It then attaches ScrollPreviewBar
 * to a full-screen container found by findFullScreenOverlayParent.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableLinearLayoutManager
import androidx.wear.widget.WearableRecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.widget.ScrollPreviewBar
import kotlin.math.abs

// =========================================================================
// 列表样式管理：滚轮惯性模式 vs 平铺模式
// 默认根据圆屏/方屏自动切换；用户可手动覆盖并持久化。
// =========================================================================

object ListStyleManager {
    private const val PREFS_NAME = "app_settings_prefs"
    /**
     * Holds the enum constant's name. Renaming a ScrollStyle constant therefore makes stored
     * values unreadable, and getStyle falls back to the screen-shape default.
     */
    private const val KEY_SCROLL_STYLE = "scroll_style" // 存 ScrollStyle 枚举名

    enum class ScrollStyle { WEAR, FLAT }

    private fun getPrefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 系统默认样式：圆屏 = WEAR（惯性滚轮），方屏 = FLAT（平铺） */
    private fun systemDefault(context: Context?): ScrollStyle {
        if (context == null) return ScrollStyle.FLAT
        // Any failure while reading the screen shape counts as not round, which gives FLAT.
        val isRound = runCatching {
            context.resources.configuration.isScreenRound
        }.getOrDefault(false)
        return if (isRound) ScrollStyle.WEAR else ScrollStyle.FLAT
    }

    /** 读取当前列表样式（用户覆盖优先，否则用系统默认） */
    fun getStyle(context: Context?): ScrollStyle {
        if (context == null) return ScrollStyle.FLAT
        val stored = getPrefs(context).getString(KEY_SCROLL_STYLE, null)
        if (stored != null) {
            // A stored name that matches no constant makes valueOf fail and yields null. The code
            // then drops through to the system default instead of throwing.
            runCatching { ScrollStyle.valueOf(stored) }.getOrNull()?.let { return it }
        }
        return systemDefault(context)
    }

    /** 写入用户手动覆盖的样式 */
    fun setStyle(context: Context, style: ScrollStyle) {
        // An already configured RecyclerView only picks up the new style on its next
        // applyToRecyclerView call.
        getPrefs(context).edit().putString(KEY_SCROLL_STYLE, style.name).apply()
    }

    /** 是否平铺模式（FLAT） */
    fun isFlat(context: Context?): Boolean = getStyle(context) == ScrollStyle.FLAT

    /**
     * 按当前样式给 WearableRecyclerView 应用对应的 LayoutManager：
     * - FLAT：普通 LinearLayoutManager，无缩放效果（统一 height 显示）
     * - WEAR：WearableLinearLayoutManager，中心项最大最清晰、两边渐小（经典滚轮）
     * 同时设置 edgeItemsCenteringEnabled。注意样式切换
     * 时会在原 LayoutManager 之间迁移 scroll state，避免出现进入新样式时列表跳顶。
     */
    fun applyToRecyclerView(context: Context, recyclerView: WearableRecyclerView) {
        val current = recyclerView.layoutManager
        val wantFlat = isFlat(context)
        // 仅在样式变化时重设 LayoutManager
        val applied = recyclerView.getTag(R.id.tag_applied_scroll_style) as? String
        val styleName = if (wantFlat) ScrollStyle.FLAT.name else ScrollStyle.WEAR.name
        if (applied != styleName) {
            // 保存当前滚动位置再重设，避免切换时跳回顶部
            val saved = current?.onSaveInstanceState()
            if (wantFlat) {
                val newLayout = LinearLayoutManager(context)
                if (saved != null) newLayout.onRestoreInstanceState(saved)
                recyclerView.layoutManager = newLayout
                // 平铺模式不居中边缘项，列表内容顶部从可见区域顶端开始渲染
                runCatching { recyclerView.isEdgeItemsCenteringEnabled = false }
            } else {
                // WearableLinearLayoutManager：中心化 + 缩放 + 透明度渐变
                val newLayout = WearableLinearLayoutManager(
                    context,
                    object : WearableLinearLayoutManager.LayoutCallback() {
                        override fun onLayoutFinished(child: View, parent: RecyclerView) {
                            runCatching {
                                val parentHeight = parent.height
                                // Before the parent is measured its height is 0. This return
                                // leaves onLayoutFinished early, so there is no division by zero
                                // and the child keeps its current scale and alpha.
                                if (parentHeight <= 0) return
                                // 计算子项中心到父容器中心的归一化距离（[0, 0.5]）
                                val parentHeightF = parentHeight.toFloat()
                                // This is the distance from the child's centre to the parent's
                                // centre, as a fraction of parent height. For example, with parent
                                // height 400 and a child at y 0 with height 100, the centre is at
                                // 50/400 = 0.125. That gives distance 0.375, scale 1 − 0.13125 =
                                // 0.86875 and alpha 1 − 0.15 = 0.85. A centred child keeps scale
                                // and alpha at 1, and the clamp to 0.5 keeps them no lower than
                                // 0.825 and 0.8.
                                val distance = abs(0.5f - (child.y / parentHeightF + (child.height / 2f) / parentHeightF))
                                    .coerceIn(0f, 0.5f)
                                val scale = 1.0f - (distance * 0.35f)
                                child.scaleX = scale
                                child.scaleY = scale
                                child.alpha = 1.0f - (distance * 0.4f)
                            }
                        }
                    },
                )
                if (saved != null) newLayout.onRestoreInstanceState(saved)
                recyclerView.layoutManager = newLayout
                // Wear 模式启用边缘项居中，首尾项也能居中
                runCatching { recyclerView.isEdgeItemsCenteringEnabled = true }
            }
            // Recorded after the swap so the next call with the same style skips it. It is stored
            // as the enum name so it compares directly with styleName.
            recyclerView.setTag(R.id.tag_applied_scroll_style, styleName)
        }

        // 把快速拖拽滚动条挂到覆盖全屏的容器上，并告知当前是否圆屏
        val attachTarget = findFullScreenOverlayParent(recyclerView)
        // Runs on every call, even when the style did not change. If no container is found the bar
        // is not attached, and any exception thrown while attaching is swallowed.
        if (attachTarget != null) {
            runCatching {
                val isRound = context.resources.configuration.isScreenRound
                ScrollPreviewBar.attachTo(
                    attachTarget,
                    recyclerView,
                    isRound,
                )
            }
        }
    }

    /**
     * 找覆盖完整屏幕的 ViewGroup 容器（用于承载 ScrollPreviewBar）：
     * - 沿 parent 向上找第一个 width==MATCH 且 height==MATCH 的 FrameLayout。
     * - 找不到就退到 rootView 中的 android.R.id.content，再不行用直接父容器。
     */
    private fun findFullScreenOverlayParent(view: View): ViewGroup? {
        // Starts from the parent, so the RecyclerView itself is never returned. The loop climbs
        // while parents are ViewGroups and stops at the view root.
        var current: ViewParent? = view.parent
        while (current is ViewGroup) {
            if (current is FrameLayout) {
                val lp = current.layoutParams
                if (lp != null && lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                    && lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    return current
                }
            }
            current = current.parent
        }
        // 兜底：用 rootView
        val root = view.rootView
        if (root is ViewGroup) {
            // 优先找 android.R.id.content
            val content = root.findViewById<View>(android.R.id.content) as? ViewGroup
            // When no MATCH_PARENT FrameLayout exists, the content container is preferred. The
            // direct parent is the last resort, and it is null for a detached view.
            if (content != null) return content
        }
        return view.parent as? ViewGroup
    }
}
