/*
 * Gives a morph button its press feedback. It shrinks the scale on press, waits for the gesture to
 * end, then springs the scale back.
 */
package com.eltetor.zhshop.ui.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.PressGestureScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.handleMorphButtonPress(
    coroutineScope: CoroutineScope,
    scale: Animatable<Float, AnimationVector1D>,
) {
    // The animation is launched rather than awaited, so waiting for the release starts at once.
    coroutineScope.launch { morphPressScaleDown(scale) }
    // Scale back up whether the press was released or cancelled
    tryAwaitRelease()
    coroutineScope.launch { morphPressScaleUp(scale) }
}
