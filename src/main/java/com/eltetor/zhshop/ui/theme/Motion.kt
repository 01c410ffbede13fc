package com.eltetor.zhshop.ui.theme

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/** Expressive 动效规格（弹簧） */
object ZhExpressiveMotion {
    /** 小元素的快速位移/缩放 */
    val fastSpatial: SpringSpec<Float> = spring(dampingRatio = 0.6f, stiffness = 800f)

    /** 明显回弹的弹簧，用于松手复位 */
    val bouncySpring: SpringSpec<Float> =
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium)
}

/** 动效规格的简写 */
val zhMotion = ZhExpressiveMotion
