/*
 * Renders one carousel slot holding a library app card whose graphics layer tilts, scales and
 * shifts it according to its distance from the carousel centre. The instance is built with layout
 * measurements, the item and callbacks, then called with the slot's BoxScope. Tilt input is read
 * from a State inside the layer lambda, so scrolling updates the transform in the layer phase
 * instead of through recomposition. Click and focus both report this item's list index; a click
 * also navigates with the item's appId.
 */
package app.jalmetra.ui.screen.library.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.data.communityCompatibilityFor
import app.jalmetra.ui.data.statsFor
import app.jalmetra.ui.enums.PaneType
import kotlin.math.abs

/**
 * Dp fields size the layout, while the Px fields feed only the tilt math.
 */
internal class CarouselItemSlotContent(
    private val carouselItemSlotWidth: Dp,
    private val itemContainerHeight: Dp,
    private val tiltInputState: State<CarouselTiltInput>,
    private val carouselItemSlotWidthPx: Float,
    private val carouselItemSpacingPx: Float,
    private val cardWidthPx: Float,
    private val firstTileOffsetPx: Float,
    private val cameraDistancePx: Float,
    private val cardTopPadding: Dp,
    private val cardWidth: Dp,
    private val cardHeight: Dp,
    private val libraryState: LibraryState,
    private val item: LibraryItem,
    private val appItemModifier: Modifier,
    private val onFocusedIndexChanged: (Int) -> Unit,
    private val listIndex: Int,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
    operator fun invoke(slotScope: BoxScope) {
        // The unbounded wrapContentHeight lets the tile keep itemContainerHeight even when the
        // slot is shorter, anchored to its top edge.
        val tileModifier = with(slotScope) { Modifier.align(Alignment.TopCenter) }
            .wrapContentHeight(Alignment.Top, unbounded = true)
            .width(this.carouselItemSlotWidth)
            .height(this.itemContainerHeight)

        // Tilts, scales and shifts the card depending on how far it sits from the carousel centre.
        val tiltLayer: GraphicsLayerScope.() -> Unit = remember(
            tiltInputState,
            carouselItemSlotWidthPx,
            carouselItemSpacingPx,
            cardWidthPx,
            firstTileOffsetPx,
            cameraDistancePx,
        ) {
            {
                val tiltInput = tiltInputState.value
                val distanceFromCenter = tiltInput.distanceFromCenterPx
                val span = tiltInput.viewportSpanPx
                // Dividing by the viewport span maps the offset to a fraction, clamped to -1..1,
                // that is used only to choose the tilt direction.
                val normalizedDistance = (distanceFromCenter / span).coerceIn(-1.0f, 1.0f)
                // The floor of 1 px keeps the division below finite when the slot width and
                // spacing sum to zero or less.
                val itemStepPx = (carouselItemSlotWidthPx + carouselItemSpacingPx).coerceAtLeast(1.0f)
                val distanceInSteps = abs(distanceFromCenter) / itemStepPx

                // A dead zone of ±0.03 of the span leaves centred cards flat. Cards left of centre
                // (negative distance) get +1, cards to the right get -1.
                val tiltDirection = if (normalizedDistance < -0.03f) {
                    1.0f
                } else if (normalizedDistance > 0.03f) {
                    -1.0f
                } else {
                    0.0f
                }

                // Tilt grows fastest over the first step and slower after that. At 0.5 steps the
                // multiplier is 0.5, at 1.5 it is 1.1 and at 3 it is 1.35.
                val tiltMultiplier = (
                    if (distanceInSteps <= 1.0f) {
                        distanceInSteps
                    } else if (distanceInSteps <= 2.0f) {
                        1.0f + (distanceInSteps - 1.0f) * 0.2f
                    } else {
                        1.2f + (distanceInSteps - 2.0f) * 0.15f
                    }
                    ).coerceAtMost(79.0f)
                // At 1.5 steps the angle is 1.1 × 30.061367 ≈ 33.07 degrees. The 79-degree cap is
                // reached from about 11.5 steps onward.
                val tiltAngle = (tiltMultiplier * 30.061367f).coerceAtMost(79.0f)
                // The scale is derived from the step distance and four fixed scale values.
                val cardScale = interpolateByDistance(
                    distanceInSteps,
                    1.04f,
                    0.91f,
                    0.86f,
                    0.8f
                )
                val cardRotationY = tiltDirection * tiltAngle
                val horizontalOffsetPx = if (tiltDirection != 0.0f) {
                    // This ratio equals tiltMultiplier until the angle cap takes effect.
                    val tiltInfluence = tiltAngle / 30.061367f
                    val baseOffsetRatio = 0.08f * distanceInSteps + 0.028464798f
                    // For a 200 px card one step away, the ratio is about 0.1085, giving a shift
                    // of about 21.7 px toward the centre.
                    val baseShift = tiltDirection * cardWidthPx * baseOffsetRatio * tiltInfluence
                    // The first-tile offset is added only to tilted cards, and only while the
                    // first item sits at the start.
                    baseShift + if (tiltInput.isFirstItemAtStart) firstTileOffsetPx else 0.0f
                } else {
                    0.0f
                }

                scaleX = cardScale
                scaleY = cardScale
                rotationY = cardRotationY
                translationX = horizontalOffsetPx
                cameraDistance = cameraDistancePx
                // Turning off clipping and compositing offscreen let the rotated card draw past
                // the slot bounds as a single layer.
                clip = false
                compositingStrategy = CompositingStrategy.Offscreen
            }
        }

        Box(modifier = tileModifier.graphicsLayer(tiltLayer)) {
            Box(
                modifier = Modifier.align(Alignment.TopCenter)
                    .padding(top = cardTopPadding)
                    .width(cardWidth)
                    .height(cardHeight),
                contentAlignment = Alignment.Center,
            ) {
                // Focus is reported before navigation, so the carousel's focused index points at
                // the tapped item.
                val onClick: () -> Unit = remember(onFocusedIndexChanged, listIndex, onNavigate, item) {
                    {
                        onFocusedIndexChanged.invoke(listIndex)
                        onNavigate.invoke(item.appId)
                    }
                }
                val onFocus: () -> Unit = remember(onFocusedIndexChanged, listIndex) {
                    { onFocusedIndexChanged.invoke(listIndex) }
                }
                AppItem(
                    modifier = appItemModifier,
                    appInfo = item,
                    onClick = onClick,
                    paneType = PaneType.GRID_CAPSULE,
                    onFocus = onFocus,
                    imageRefreshCounter = this@CarouselItemSlotContent.libraryState.imageRefreshCounter,
                    compatibilityStatus = libraryState.compatibilityMap[item.name],
                    communityCompatibility = libraryState.communityCompatibilityFor(item),
                    stats = libraryState.statsFor(item),
                    showTitle = false,
                    showPlaytime = false,
                    isSteamInstalled = item.isInstalled,
                    enableScaleOnFocus = false,
                )
            }
        }
    }
}
