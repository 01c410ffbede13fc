package com.eltetor.zhshop.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.animation.OvershootInterpolator
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * 列表项动画：新增的项从下方弹性上浮并淡入，其余（删除、移动、变化）沿用默认动画。
 */
class SpringItemAnimator : DefaultItemAnimator() {

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val view = holder.itemView
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = 24f * view.resources.displayMetrics.density
        dispatchAddStarting(holder)
        view.animate().alpha(1f).translationY(0f)
            .setDuration(addDuration)
            .setInterpolator(OvershootInterpolator(1.5f))
            .setListener(object : AnimatorListenerAdapter() {
                // 被取消时也会回调，保证项恢复原状并交还给 RecyclerView
                override fun onAnimationEnd(animation: Animator) {
                    view.animate().setListener(null)
                    view.alpha = 1f
                    view.translationY = 0f
                    dispatchAddFinished(holder)
                }
            }).start()
        return false
    }
}
