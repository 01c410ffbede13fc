/*
 * Builds a Compose outline that blends two expressive shapes. Each outline request samples points
 * for both shapes, passes them to the shared morph builder with a clamped progress, and wraps the
 * resulting platform path.
 */
package com.eltetor.zhshop.ui.compose

import android.graphics.RectF
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.eltetor.zhshop.widget.ExpressiveShapeType
import com.eltetor.zhshop.widget.ExpressiveShapes
import kotlin.ranges.coerceIn

/**
 * Custom Compose Shape that morphs between two expressive shapes.
 * Uses sampled points of both shapes to build the morphed outline.
 */
class ExpressiveMorphShape(
    private val fromShape: ExpressiveShapeType,
    private val toShape: ExpressiveShapeType,
    private val progress: Float,
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val path = Path()
        // The bounds cover the full layout size in pixels, so the morph is scaled to whatever size
        // Compose requests.
        val boundsF = RectF(0f, 0f, size.width, size.height)

        // Build morphed path using sampled points
        val androidPath = android.graphics.Path()

        val fromPoints = ExpressiveShapes.getSampledPoints(fromShape)
        val toPoints = ExpressiveShapes.getSampledPoints(toShape)

        // Progress is clamped first, so an overshooting animation value such as 1.3 is passed as
        // 1, and -0.2 is passed as 0.
        ExpressiveShapes.buildMorphedPath(
            fromPoints, toPoints,
            progress.coerceIn(0f, 1f),
            boundsF,
            androidPath
        )

        // The builder fills an Android path, so its contents are copied into the path that backs
        // the Compose path.
        path.asAndroidPath().set(androidPath)

        return Outline.Generic(path)
    }
}
