/*
 * Immutable display data for one team member, pairing text with an expressive shape and color.
 */
package com.eltetor.zhshop.ui.compose

import androidx.compose.ui.graphics.Color
import com.eltetor.zhshop.widget.ExpressiveShapeType

data class TeamMemberCompose(
    val name: String,
    val role: String,
    val shapeType: ExpressiveShapeType,
    val color: Color,
)
