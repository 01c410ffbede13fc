/*
 * Returns a button's scale to its full size of 1 with the theme's bouncy spring once a press ends.
 */
package com.eltetor.zhshop.ui.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.eltetor.zhshop.ui.theme.zhMotion

internal suspend fun morphPressScaleUp(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(
        targetValue = 1f,
        animationSpec = zhMotion.bouncySpring,
    )
}
