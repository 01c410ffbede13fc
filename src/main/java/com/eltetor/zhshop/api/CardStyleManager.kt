/*
 * Saves a card style choice in shared preferences and restyles views to match it. On first use,
 * ensureRegistry loads six card background drawables and maps each one's ConstantState hash to a
 * kind and style. apply and applyToViewTree then look up a view's current background by that hash,
 * remember the matched kind in a view tag, and swap in the resource for the saved style. CardView
 * instances only get their corner radius changed. A second tag records the last style and resource
 * applied, so repeated passes skip setBackgroundResource.
 */
package com.eltetor.zhshop.api

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.eltetor.zhshop.R
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 管理卡片样式（「经典模式」与「谷歌模式」）的持久化，并把当前样式应用到 View 或整棵 View 树上。
 * 通过 Drawable 的 ConstantState 哈希识别卡片背景，再替换为当前样式对应的资源。
 */
object CardStyleManager {

    private const val PREFS_NAME = "app_settings_prefs"
    private const val KEY_CARD_STYLE = "card_style"

    enum class CardStyle { CLASSIC, GOOGLE }

    private enum class CardKind { SOLID, GLASS_NORMAL, GLASS_SELECTED }

    /**
     * Keys are the ConstantState hash codes of the registered backgrounds. A view whose background
     * hash is not here is left untouched.
     */
    private val hashCodeRegistry = HashMap<Int, Pair<CardKind, CardStyle>>()
    /**
     * Set only after all six register calls have run. A drawable that failed to load is skipped
     * and is not retried later.
     */
    private val initialized = java.util.concurrent.atomic.AtomicBoolean(false)

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getStyle(context: Context?): CardStyle {
        // A null context and an unreadable saved name both give CLASSIC.
        if (context == null) return CardStyle.CLASSIC
        val name = getPrefs(context).getString(KEY_CARD_STYLE, CardStyle.CLASSIC.name)
        // 保存的值无法解析时回退到经典样式
        return runCatching { CardStyle.valueOf(name ?: CardStyle.CLASSIC.name) }.getOrDefault(CardStyle.CLASSIC)
    }

    fun setStyle(context: Context, style: CardStyle) {
        getPrefs(context).edit().putString(KEY_CARD_STYLE, style.name).apply()
    }

    fun isGoogle(context: Context?): Boolean = getStyle(context) == CardStyle.GOOGLE

    /** 当前样式下 CardView 的圆角半径（像素） */
    fun getCornerRadius(context: Context): Float {
        // Example: with density 2.75, GOOGLE gives 88 px and CLASSIC gives 49.5 px.
        val density = context.resources.displayMetrics.density
        return when (getStyle(context)) {
            CardStyle.GOOGLE -> 32f * density
            CardStyle.CLASSIC -> 18f * density
        }
    }

    /**
     * 首次使用时登记所有卡片背景的 ConstantState 哈希，只执行一次。
     */
    @Synchronized
    private fun ensureRegistry(ctx: Context) {
        // The check runs inside the lock, so concurrent first calls register the drawables only
        // once.
        if (initialized.get()) return
        val appCtx = ctx.applicationContext
        register(appCtx, R.drawable.bg_card, CardKind.SOLID, CardStyle.CLASSIC)
        register(appCtx, R.drawable.bg_card_google, CardKind.SOLID, CardStyle.GOOGLE)
        register(appCtx, R.drawable.bg_glass_card, CardKind.GLASS_NORMAL, CardStyle.CLASSIC)
        register(appCtx, R.drawable.bg_glass_card_google, CardKind.GLASS_NORMAL, CardStyle.GOOGLE)
        register(appCtx, R.drawable.bg_glass_card_selected, CardKind.GLASS_SELECTED, CardStyle.CLASSIC)
        register(appCtx, R.drawable.bg_glass_card_selected_google, CardKind.GLASS_SELECTED, CardStyle.GOOGLE)
        initialized.set(true)
    }

    private fun register(appCtx: Context, resId: Int, kind: CardKind, style: CardStyle) {
        try {
            // A drawable with no constantState is not registered. Matching depends on a view's
            // background reporting a ConstantState with the same hash as the one loaded here.
            val state = ContextCompat.getDrawable(appCtx, resId)?.constantState ?: return
            hashCodeRegistry[state.hashCode()] = kind to style
        } catch (t: Throwable) {
            // 资源加载失败时跳过登记
        }
    }

    /**
     * This is the reverse of the registry lookup. For example, (GLASS_SELECTED, GOOGLE) gives
     * bg_glass_card_selected_google, whatever style the view had before.
     */
    private fun targetResId(kind: CardKind, style: CardStyle): Int = when (kind) {
        CardKind.SOLID -> if (style == CardStyle.GOOGLE) R.drawable.bg_card_google else R.drawable.bg_card
        CardKind.GLASS_NORMAL -> if (style == CardStyle.GOOGLE) R.drawable.bg_glass_card_google else R.drawable.bg_glass_card
        CardKind.GLASS_SELECTED -> if (style == CardStyle.GOOGLE) R.drawable.bg_glass_card_selected_google else R.drawable.bg_glass_card_selected
    }

    /**
     * 把当前卡片样式应用到单个 View：CardView 调整圆角，其余按已识别的卡片类型替换背景。
     */
    fun apply(view: View) {
        val context = view.context
        ensureRegistry(context)
        val style = getStyle(context)
        // A CardView returns right after its radius is set, so its background is never matched or
        // replaced.
        if (view is CardView) {
            view.radius = getCornerRadius(context)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val tagged = view.getTag(R.id.tag_card_style_verified_card) as? CardKind
        // Once a kind has been tagged, later calls skip the hash lookup and go straight to the
        // resource for the current style.
        if (tagged != null) {
            setViewBackgroundResIfChanged(view, targetResId(tagged, style), style)
            return
        }
        // A view with no background, or with an unregistered background, returns unchanged.
        val state = view.background?.constantState ?: return
        val matched = hashCodeRegistry[state.hashCode()] ?: return
        view.setTag(R.id.tag_card_style_verified_card, matched.first)
        setViewBackgroundResIfChanged(view, targetResId(matched.first, style), style)
    }

    /**
     * 递归地把当前卡片样式应用到以 root 为根的整棵 View 树。
     */
    fun applyToViewTree(root: View) {
        val context = root.context
        ensureRegistry(context)
        val style = getStyle(context)
        // The radius and style are read once for the whole tree instead of once for each view.
        applyToViewTreeRecurse(getCornerRadius(context), style, root)
    }

    /**
     * f is the corner radius in pixels. The steps match apply, but there is no early return, so
     * the children of every view are still visited.
     */
    private fun applyToViewTreeRecurse(f: Float, style: CardStyle, view: View) {
        if (view is CardView) {
            view.radius = f
        } else {
            @Suppress("UNCHECKED_CAST")
            val tagged = view.getTag(R.id.tag_card_style_verified_card) as? CardKind
            if (tagged != null) {
                setViewBackgroundResIfChanged(view, targetResId(tagged, style), style)
            } else {
                val state = view.background?.constantState
                if (state != null) {
                    val matched = hashCodeRegistry[state.hashCode()]
                    if (matched != null) {
                        view.setTag(R.id.tag_card_style_verified_card, matched.first)
                        setViewBackgroundResIfChanged(view, targetResId(matched.first, style), style)
                    }
                }
            }
        }
        // CardView is a FrameLayout, so the children of a CardView are still traversed.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applyToViewTreeRecurse(f, style, view.getChildAt(index))
            }
        }
    }

    /**
     * 仅当样式或目标资源变化时才重新设置背景，避免重复设置。
     */
    private fun setViewBackgroundResIfChanged(view: View, targetResId: Int, style: CardStyle) {
        // Example: "GOOGLE|" followed by the resource id. Changing the style or the kind gives a
        // new string, which forces a reset.
        val tagString = "${style.name}|$targetResId"
        if (view.getTag(R.id.tag_card_style_applied_style) == tagString) return
        try {
            view.setBackgroundResource(targetResId)
        } catch (t: Throwable) {
            // 设置背景失败时保留原背景
        }
        // The tag is written even if setting the background threw, so the same style is not tried
        // again on that view.
        view.setTag(R.id.tag_card_style_applied_style, tagString)
    }
}
