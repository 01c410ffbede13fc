/*
 * Animates a button's scale down to 0.94 with the theme's fast spatial spec while a press is held.
 */
package com.eltetor.zhshop.ui.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.eltetor.zhshop.ui.theme.zhMotion

internal suspend fun morphPressScaleDown(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(
        targetValue = 0.94f,
        animationSpec = zhMotion.fastSpatial,
    )
}
