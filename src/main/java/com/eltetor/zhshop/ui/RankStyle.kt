/*
 * Bundles an expressive shape type with fill, stroke and text colors as one value.
 */
package com.eltetor.zhshop.ui

import com.eltetor.zhshop.widget.ExpressiveShapeType

data class RankStyle(
    val shapeType: ExpressiveShapeType,
    val fillColor: Int,
    val strokeColor: Int,
    val textColor: Int
)
