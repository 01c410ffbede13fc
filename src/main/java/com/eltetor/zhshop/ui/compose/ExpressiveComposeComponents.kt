/*
 * Material 3 styled Compose pieces: a card that shrinks when pressed, a pill FAB with two actions,
 * an animated loading indicator with a morphing outline (plus a container for it), a button that
 * morphs with its state, a clipped toolbar container and a sample scaffold screen. Outline
 * geometry comes from ExpressiveShapes and ExpressiveMorphShape. The indicator samples four
 * outlines once and blends each consecutive pair every frame, while the button and the containers
 * use ExpressiveMorphShape as a clip or surface shape. Press feedback in the card and the button
 * is a scale animation, with no ripple. ExpressiveScreen wraps its scaffold in ExpressiveTheme, so
 * MaterialTheme lookups beneath it resolve against that theme.
 */
package com.eltetor.zhshop.ui.compose

import android.graphics.Path
import android.graphics.RectF
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltetor.zhshop.ui.theme.ExpressiveTheme
import com.eltetor.zhshop.ui.theme.ZhExpressiveMotion
import com.eltetor.zhshop.ui.theme.zhMotion
import com.eltetor.zhshop.ui.theme.zhPrimary
import com.eltetor.zhshop.widget.ExpressiveShapeType
import com.eltetor.zhshop.widget.ExpressiveShapes
import kotlinx.coroutines.launch
import kotlin.math.sin

/**
 * Clickable card with a title and a description. Its only press feedback is a scale-down, because
 * the ripple indication is turned off.
 */
@Composable
fun ExpressiveInteractiveCard(
    title: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainerHigh
) {
    // The same source is handed to clickable below, so the press state that clickable records is
    // the state collectIsPressedAsState observes. A fresh source on each recomposition would lose
    // that state.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Animates to 0.96 while pressed and back to 1.0 on release, using the fastSpatial spec.
    val cardScale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1.0f,
        animationSpec = ZhExpressiveMotion.fastSpatial,
        label = "CardScaleAnimation"
    )

    Card(
        modifier = modifier
            .fillMaxWidth()
            .scale(cardScale)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(
            containerColor = containerColor
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(24.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = description,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Pill-shaped surface with two separate touch targets. The leading add icon calls onMainAction and
 * the trailing drop-down icon calls onMenuAction. The label between them has no click handler, so
 * taps on it do nothing.
 */
@Composable
fun ExpressiveSplitFab(
    onMainAction: () -> Unit,
    onMenuAction: () -> Unit,
    modifier: Modifier = Modifier,
    text: String = "新建",
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    contentColor: Color = MaterialTheme.colorScheme.onPrimaryContainer
) {
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = containerColor,
        shadowElevation = 6.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onMainAction) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "主要操作",
                    tint = contentColor
                )
            }

            Text(
                text = text,
                style = MaterialTheme.typography.titleMedium,
                color = contentColor
            )

            // Its height is fixed at 24dp so that it has a finite size inside the Row and visibly
            // separates the two actions.
            VerticalDivider(
                modifier = Modifier
                    .height(24.dp)
                    .padding(horizontal = 8.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )

            IconButton(onClick = onMenuAction) {
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = "展开选项",
                    tint = contentColor
                )
            }
        }
    }
}

/**
 * Draws the current blend of two sampled outlines, rotating, with a moving highlight segment
 * traced along it. Every parameter only affects drawing, so no state needs resetting when the
 * parameters change.
 */
@Composable
fun ExpressiveLoadingIndicator(
    modifier: Modifier = Modifier,
    indicatorSize: Dp = 48.dp,
    color: Color = zhPrimary,
    highlightColor: Color = Color(0x22FFFFFF),
    strokeWidth: Dp = 4.dp
) {
    // One infinite transition drives both animations. Their periods differ (3200ms and 1800ms), so
    // shape and angle drift against each other, and the combined motion only repeats every 28.8s.
    val transition = rememberInfiniteTransition(label = "expressive_loading")

    // Runs linearly from 0 to 4, one unit per shape pair, so each of the four transitions lasts
    // 800ms. The integer part picks the pair and the fractional part sets the blend.
    val morphPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shape_morph_phase"
    )

    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )

    // Sampled outlines for each shape in the morph cycle
    val cyclePoints = remember {
        // Sampled only once per composition instance, because remember has no keys. The list order
        // sets the morph sequence: squircle, clover, scallop, star, then back to squircle.
        listOf(
            ExpressiveShapes.getSampledPoints(ExpressiveShapeType.SQUIRCLE),
            ExpressiveShapes.getSampledPoints(ExpressiveShapeType.CLOVER),
            ExpressiveShapes.getSampledPoints(ExpressiveShapeType.SCALLOP),
            ExpressiveShapes.getSampledPoints(ExpressiveShapeType.STAR_4)
        )
    }

    Box(modifier = modifier.size(indicatorSize), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The stroke width in pixels, used both for the stroke and as the unit for the inset
            // below.
            val scalePx = strokeWidth.toPx()
            val padding = scalePx * 1.2f
            // Insets the outline by 1.2 stroke widths on each side. That is more than the
            // half-width a centred stroke extends past its path.
            val targetRect = RectF(padding, padding, size.width - padding, size.height - padding)
            
            val cycleCount = cyclePoints.size
            // Example: a morphPhase of 3.7 gives index 3 (star) and nextIndex 0 (squircle), with a
            // fraction of 0.7. The modulo wraps the last shape back to the first.
            val index = morphPhase.toInt() % cycleCount
            val nextIndex = (index + 1) % cycleCount
            val fraction = morphPhase - morphPhase.toInt()

            // A new android.graphics.Path is allocated on every frame, and buildMorphedPath writes
            // the blended outline into it.
            val morphPath = Path()
            ExpressiveShapes.buildMorphedPath(
                cyclePoints[index],
                cyclePoints[nextIndex],
                fraction,
                targetRect,
                morphPath
            )

            // Copies the platform path into a Compose Path so that Compose's PathMeasure and
            // drawPath can both use it.
            val composePath = androidx.compose.ui.graphics.Path()
            composePath.asAndroidPath().set(morphPath)
            val measure = PathMeasure()
            measure.setPath(composePath, false)
            // The measured length is used below to place the highlight by distance along the
            // outline.
            val pathLength = measure.length

            // Skips drawing when the outline has zero length, so getSegment is never asked for
            // distances on an empty path.
            if (pathLength > 0f) {
                val center = Offset(size.width / 2f, size.height / 2f)
                // Rotates both strokes together about the canvas centre, so the highlight stays on
                // the outline.
                withTransform({
                    rotate(rotation, center)
                }) {
                    // Draw the full outline
                    drawPath(
                        path = composePath,
                        color = color,
                        style = Stroke(
                            width = scalePx,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )

                    // Draw the moving highlight segment
                    val headSegment = androidx.compose.ui.graphics.Path()
                    // The highlight covers between 0.18 and 0.50 of the outline, with its length
                    // pulsing once per morph step. At a fraction of 0.9 it is 0.34 - 0.16 * 0.588,
                    // about 0.246.
                    val segLenProportion = 0.34f + 0.16f * sin((morphPhase % 1f) * 2f * Math.PI.toFloat())
                    // morphPhase is never negative, so this equals the fraction above, and the
                    // highlight's start travels once around the outline per morph step.
                    val startOffset = pathLength * (morphPhase % 1f)
                    val endOffset = startOffset + pathLength * segLenProportion

                    // Example: at a fraction of 0.9 the end lands at about 1.146 lengths, past the
                    // end. The segment is then split into 0.9L to L and 0 to 0.146L.
                    if (endOffset <= pathLength) {
                        measure.getSegment(startOffset, endOffset, headSegment, true)
                    } else {
                        // Wrap the segment across the 0-length boundary
                        measure.getSegment(startOffset, pathLength, headSegment, true)
                        // startWithMoveTo is true, so the second piece begins with a move and is
                        // not joined to the first piece by a straight line.
                        measure.getSegment(0f, endOffset - pathLength, headSegment, true)
                    }

                    // Drawn after the full outline with the same stroke width, so the highlight
                    // sits on top of it.
                    drawPath(
                        path = headSegment,
                        color = highlightColor,
                        style = Stroke(
                            width = scalePx,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
            }
        }
    }
}

/**
 * Surface shaped as a static squircle (the same start and end shape at progress 0) holding a 28dp
 * indicator and a label. The indicator uses its default colours.
 */
@Composable
fun ContainedExpressiveLoading(
    modifier: Modifier = Modifier,
    text: String = "加载中..."
) {
    Surface(
        modifier = modifier,
        shape = ExpressiveMorphShape(ExpressiveShapeType.SQUIRCLE, ExpressiveShapeType.SQUIRCLE, 0f),
        color = Color(0xDD131C31),
        border = BorderStroke(1.dp, Color(0x3338BDF8))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The padding and fixed size keep the indicator small inside the pill.
            ExpressiveLoadingIndicator(indicatorSize = 28.dp, strokeWidth = 3.dp)
            Text(
                text = text,
                modifier = Modifier.padding(start = 12.dp),
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }
}

@Composable
fun ExpressiveComposeMorphButton(
    text: String,
    isLoading: Boolean,
    isSuccess: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = zhPrimary,
    contentColor: Color = Color.Black
) {
    // An Animatable is used because the press handler below drives it imperatively from
    // coroutines, on press and again on release.
    val pressScale = remember { Animatable(1.0f) }
    val scope = rememberCoroutineScope()

    // Moves toward 1 whenever the button is busy or done, and toward 0 when both flags are false.
    val morphProgress by animateFloatAsState(
        targetValue = if (isLoading || isSuccess) 1f else 0f,
        animationSpec = zhMotion.fastSpatial,
        label = "button_morph"
    )

    // Rebuilt only when morphProgress changes. The end shape is CLOVER when isSuccess is true and
    // SQUIRCLE otherwise, read from isSuccess at the moment the shape is rebuilt.
    val targetShapeSource = remember(morphProgress) {
        ExpressiveMorphShape(
            ExpressiveShapeType.PILL,
            if (isSuccess) ExpressiveShapeType.CLOVER else ExpressiveShapeType.SQUIRCLE,
            morphProgress
        )
    }

    Box(
        modifier = modifier
            .height(50.dp)
            .graphicsLayer {
                // Reading pressScale.value inside the graphicsLayer block refreshes the layer on
                // each animation frame. Clipping to the morph shape trims both the gradient and
                // the content.
                scaleX = pressScale.value
                scaleY = pressScale.value
                clip = true
                shape = targetShapeSource
            }
            .pointerInput(isLoading, isSuccess, onClick) {
                // The pointerInput keys restart this detector when isLoading, isSuccess or onClick
                // change, so onTap checks current values. onPress runs on every touch, so the
                // button still shrinks while busy; only onTap is gated.
                detectTapGestures(
                    onPress = {
                        // Shrink while held, spring back on release
                        scope.launch { pressScale.animateTo(0.95f) }
                        tryAwaitRelease()
                        scope.launch { pressScale.animateTo(1f) }
                    },
                    onTap = {
                        if (!isLoading && !isSuccess) {
                            // Taps are ignored while the button is loading or showing success.
                            onClick()
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Drawing base gradient
        Canvas(modifier = Modifier.fillMaxSize()) {
            // In the success state the gradient uses a fixed pair of colours. Otherwise it runs
            // from containerColor to the same colour at 85% alpha.
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        if (isSuccess) Color(0xFF10B981) else containerColor,
                        if (isSuccess) Color(0xFF059669) else containerColor.copy(alpha = 0.85f)
                    )
                )
            )
        }

        // Loading takes priority when both flags are true, so the indicator is shown and not the
        // success label.
        if (isLoading) {
            ExpressiveLoadingIndicator(
                indicatorSize = 28.dp,
                color = contentColor,
                highlightColor = Color(0x33000000),
                strokeWidth = 3.dp
            )
        } else if (isSuccess) {
            Text(
                text = "✓ 完成",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        } else {
            Text(
                text = text,
                color = contentColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Places content in a padded Row inside a surface clipped to a static squircle. The
 * graphicsLayer's shadowElevation is given in pixels, not dp.
 */
@Composable
fun ExpressiveFloatingToolbar(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // Remembered without keys, so a single shape instance is reused on every recomposition.
    val shape = remember {
        ExpressiveMorphShape(ExpressiveShapeType.SQUIRCLE, ExpressiveShapeType.SQUIRCLE, 0f)
    }
    Surface(
        modifier = modifier.graphicsLayer {
            this.shape = shape
            clip = true
            shadowElevation = 16f
        },
        color = Color(0xEE131C31),
        border = BorderStroke(1.dp, Color(0x3338BDF8))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

/**
 * Sample screen with a large top bar and a split FAB. Both callbacks default to no-ops.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpressiveScreen(
    title: String = "Expressive M3",
    onMainAction: () -> Unit = {},
    onMenuAction: () -> Unit = {}
) {
    // Wrapping the content here means the split FAB's default colours and the top bar's container
    // colour are read from ExpressiveTheme's scheme.
    ExpressiveTheme {
        Scaffold(
            topBar = {
                LargeTopAppBar(
                    title = { Text(title) },
                    colors = TopAppBarDefaults.largeTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer
                    )
                )
            },
            floatingActionButton = {
                ExpressiveSplitFab(
                    onMainAction = onMainAction,
                    onMenuAction = onMenuAction
                )
            },
            content = `ComposableSingletons$ExpressiveComposeComponentsKt`.`lambda$659264310`
        )
    }
}
