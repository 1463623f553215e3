package app.jalmetra.ui.theme

import android.os.Build
import android.view.WindowManager

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.PopupProperties

import app.jalmetra.R
import app.jalmetra.theme.ThemeFill
import app.jalmetra.theme.ThemeMenu
import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.component.themedFocused
import app.jalmetra.ui.util.DialogSound
import app.jalmetra.ui.util.MenuSoundOnOpenChange

// Chrome for menus and dialogs when the active theme declares a menu style.
// Without a menu style every wrapper delegates to the stock Material component.

/** Default popup properties for [ThemedDropdownMenu]. */
val DefaultThemedMenuProperties: PopupProperties = PopupProperties(focusable = true)

// Horizontal inset and corner radius of a focus-filled menu item.
val MENU_ITEM_INSET: Dp = 8.dp
/**
 * The inset is applied on both sides of the row, and the radius goes through PluviaTheme.shape.
 */
val MENU_ITEM_RADIUS: Dp = 8.dp

/**
 * [DropdownMenu] with the active theme's menu style applied to the popup
 * container (fill, border, corners, opacity, glow). Without a menu style it
 * delegates unchanged. The DropdownMenu parameter list is mirrored exactly.
 */
@Composable
fun ThemedDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    scrollState: ScrollState = rememberScrollState(),
    properties: PopupProperties = DefaultThemedMenuProperties,
    shape: Shape = MenuDefaults.shape,
    containerColor: Color = MenuDefaults.containerColor,
    tonalElevation: Dp = MenuDefaults.TonalElevation,
    shadowElevation: Dp = MenuDefaults.ShadowElevation,
    border: BorderStroke? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    MenuSoundOnOpenChange(expanded)
    val makeup = PluviaTheme.spec.menuStyle
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = if (makeup == null) modifier else modifier.then(themedMenuContent(makeup, shape)),
        offset = offset,
        scrollState = scrollState,
        properties = properties,
        shape = if (makeup == null) shape else PluviaTheme.menuShape(shape),
        containerColor = containerColor,
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
        border = if (makeup == null) border else PluviaTheme.menuBorder ?: border,
        content = content,
    )
}

/** [ExposedDropdownMenu] counterpart of [ThemedDropdownMenu]. */
@Composable
fun ExposedDropdownMenuBoxScope.ThemedExposedDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    matchTextFieldWidth: Boolean = true,
    shape: Shape = MenuDefaults.shape,
    containerColor: Color = MenuDefaults.containerColor,
    tonalElevation: Dp = MenuDefaults.TonalElevation,
    shadowElevation: Dp = MenuDefaults.ShadowElevation,
    border: BorderStroke? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val makeup = PluviaTheme.spec.menuStyle
    ExposedDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = if (makeup == null) modifier else modifier.then(themedMenuContent(makeup, shape)),
        scrollState = scrollState,
        matchTextFieldWidth = matchTextFieldWidth,
        shape = if (makeup == null) shape else PluviaTheme.menuShape(shape),
        containerColor = containerColor,
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
        border = if (makeup == null) border else PluviaTheme.menuBorder ?: border,
        content = content,
    )
}

/** The themed popup content layers shared by the DropdownMenu wrappers. */
@Composable
fun themedMenuContent(
    menu: ThemeMenu,
    default: Shape,
): Modifier {
    val contentShape = PluviaTheme.menuShape(default)
    return Modifier
        .themeFill(
            fill = menu.fill,
            shape = contentShape,
            alpha = menuFillAlpha(menu),
        )
        .menuGlow(menuGlowColor(menu), PluviaTheme.menuGlow, contentShape)
}

/** True when the active theme's menu style declares a focus fill. */
val hasMenuFocusFill: Boolean
    /**
     * This is a composable getter, so it reads the current theme at each call site.
     */
    @Composable get() = PluviaTheme.spec.menuStyle?.focusFill != null

/**
 * [DropdownMenuItem] whose focused row uses the theme menu style's focus fill.
 * Without a focus fill the item keeps its stock look plus a focus ring.
 */
@Composable
fun ThemedDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    colors: MenuItemColors = MenuDefaults.itemColors(),
    contentPadding: PaddingValues = MenuDefaults.DropdownMenuItemContentPadding,
    interactionSource: MutableInteractionSource? = null,
) {
    val fill = PluviaTheme.spec.menuStyle?.focusFill
    FocusFilledMenuItem(
        fill = fill?.let { Color(it) },
        text = text,
        onClick = onClick,
        modifier = modifier,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        enabled = enabled,
        colors = colors,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
    )
}

/** A ⋮ button ("Options") that opens a [ThemedDropdownMenu] of [content] while [open] holds. */
@Composable
fun OptionsMenuButton(open: MutableState<Boolean>, content: @Composable ColumnScope.() -> Unit) {
    Box {
        IconButton(onClick = { open.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.options)) }
        ThemedDropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }, content = content)
    }
}

/**
 * Focus-filled dropdown row. One interaction source is shared by Material and
 * the ring/fill indicator. The horizontal inset is applied before the fill.
 */
@Composable
fun FocusFilledMenuItem(
    fill: Color?,
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier,
    leadingIcon: (@Composable () -> Unit)?,
    trailingIcon: (@Composable () -> Unit)?,
    enabled: Boolean,
    colors: MenuItemColors,
    contentPadding: PaddingValues,
    interactionSource: MutableInteractionSource?,
) {
    // Material, the focus ring and the focus state all read the same source. Separate sources
    // would leave the ring or fill blind to the item's focus.
    val themedSource = interactionSource ?: remember { MutableInteractionSource() }
    if (fill == null) {
        // Without a fill the item keeps its stock look, plus a focus ring.
        DropdownMenuItem(
            text = text,
            onClick = onClick,
            modifier = modifier.focusRing(themedSource, RectangleShape, 2.dp),
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            enabled = enabled,
            colors = colors,
            contentPadding = contentPadding,
            interactionSource = themedSource,
        )
        return
    }
    val focused = themedFocused(themedSource.collectIsFocusedAsState().value)
    val onFill = PluviaTheme.onMenuFocusColor(colors.textColor)
    val shape = PluviaTheme.shape(MENU_ITEM_RADIUS)
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        // The focus fill is painted as an inset, rounded highlight.
        modifier = modifier
            .padding(horizontal = MENU_ITEM_INSET)
            .background(if (focused) fill else Color.Transparent, shape)
            .focusRing(themedSource, shape, 2.dp),
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        enabled = enabled,
        // While focused, text and icons use the on-fill color.
        colors = if (focused) {
            // Only the text and icon colors change while focused; the disabled colors stay as the
            // caller passed them.
            colors.copy(
                textColor = onFill,
                leadingIconColor = onFill,
                trailingIconColor = onFill,
            )
        } else {
            colors
        },
        contentPadding = contentPadding,
        interactionSource = themedSource,
    )
}

/**
 * [AlertDialog] whose surface is dressed with the theme's menu style. Without a
 * menu style it is the stock dialog. [defaultFocus] picks the button that takes
 * focus when the dialog opens.
 */
@Composable
fun ThemedAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    shape: Shape = AlertDialogDefaults.shape,
    containerColor: Color = AlertDialogDefaults.containerColor,
    iconContentColor: Color = AlertDialogDefaults.iconContentColor,
    titleContentColor: Color = AlertDialogDefaults.titleContentColor,
    textContentColor: Color = AlertDialogDefaults.textContentColor,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    properties: DialogProperties = DialogProperties(),
    defaultFocus: DialogDefaultFocus = DialogDefaultFocus.Dismiss,
) {
    DialogSound()
    val makeup = PluviaTheme.spec.menuStyle
    if (makeup == null) {
        PlainAlertDialog(
            onDismissRequest,
            confirmButton,
            modifier,
            dismissButton,
            icon,
            title,
            text,
            shape,
            containerColor,
            iconContentColor,
            titleContentColor,
            textContentColor,
            tonalElevation,
            properties,
            defaultFocus,
        )
        return
    }
    MenuStyledAlertDialog(
        makeup,
        onDismissRequest,
        confirmButton,
        modifier,
        dismissButton,
        icon,
        title,
        text,
        shape,
        containerColor,
        iconContentColor,
        titleContentColor,
        textContentColor,
        tonalElevation,
        properties,
        defaultFocus,
    )
}

/**
 * These set six glow strokes, each drawn at 12% alpha.
 */
private const val GLOW_STEPS = 6
private const val GLOW_STEP_ALPHA = 0.12f

/**
 * A dialog button wrapped to grab focus once when composed. With no dismiss
 * button, [DialogDefaultFocus.Dismiss] falls back to the confirm button.
 */
@Composable
private fun focusSlot(
    slot: (@Composable () -> Unit)?,
    isConfirm: Boolean,
    focus: DialogDefaultFocus,
    hasDismiss: Boolean,
): (@Composable () -> Unit)? {
    // A null dismiss slot passes through as null, so AlertDialog leaves that slot out.
    if (slot == null) return slot
    val grabs = when (focus) {
        // With Dismiss requested but no dismiss button, the confirm button takes focus so the
        // dialog still opens with a focused button.
        DialogDefaultFocus.Dismiss -> if (hasDismiss) !isConfirm else isConfirm
        DialogDefaultFocus.Confirm -> isConfirm
        DialogDefaultFocus.None -> false
    }
    if (!grabs) return slot
    // The wrapper is keyed on the slot. The same slot reuses one wrapper, and a new slot gets a
    // new one.
    return remember<@Composable () -> Unit>(slot) {
        {
            Box(modifier = Modifier.focusOnOpen()) { slot() }
        }
    }
}

@Composable
fun PlainAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier,
    dismissButton: (@Composable () -> Unit)?,
    icon: (@Composable () -> Unit)?,
    title: (@Composable () -> Unit)?,
    text: (@Composable () -> Unit)?,
    shape: Shape,
    containerColor: Color,
    iconContentColor: Color,
    titleContentColor: Color,
    textContentColor: Color,
    tonalElevation: Dp,
    properties: DialogProperties,
    defaultFocus: DialogDefaultFocus,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = focusSlot(confirmButton, true, defaultFocus, dismissButton != null)!!,
        modifier = modifier,
        dismissButton = focusSlot(dismissButton, false, defaultFocus, dismissButton != null),
        icon = icon,
        title = title,
        text = text,
        shape = shape,
        containerColor = containerColor,
        iconContentColor = iconContentColor,
        titleContentColor = titleContentColor,
        textContentColor = textContentColor,
        tonalElevation = tonalElevation,
        properties = properties,
    )
}

@Composable
fun MenuStyledAlertDialog(
    menu: ThemeMenu,
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier,
    dismissButton: (@Composable () -> Unit)?,
    icon: (@Composable () -> Unit)?,
    title: (@Composable () -> Unit)?,
    text: (@Composable () -> Unit)?,
    shape: Shape,
    containerColor: Color,
    iconContentColor: Color,
    titleContentColor: Color,
    textContentColor: Color,
    tonalElevation: Dp,
    properties: DialogProperties,
    defaultFocus: DialogDefaultFocus,
) {
    val themedShape = PluviaTheme.menuShape(shape)
    // Only a non-empty fill paints the surface; the dialog container then
    // becomes transparent.
    val fill = menu.fill?.takeIf { !it.isEmpty }
    val styled = Modifier
        .then(if (fill != null) Modifier.background(containerColor, themedShape) else Modifier)
        .themeFill(fill, themedShape, alpha = menuFillAlpha(menu))
        .then(PluviaTheme.menuBorder?.let { Modifier.border(it, themedShape) } ?: Modifier)
        .menuGlow(menuGlowColor(menu), PluviaTheme.menuGlow, themedShape)
    val blur = PluviaTheme.menuBlur
    // confirmButton is non-null, and focusSlot returns null only for a null slot, so the !! never
    // throws.
    val confirm = focusSlot(confirmButton, true, defaultFocus, dismissButton != null)!!
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = if (blur == null) {
            confirm
        } else {
            // The blur runs inside the confirm slot so it composes within the dialog window. There
            // the view's parent is the DialogWindowProvider that DialogBackdropBlur looks for. The
            // key on blur and confirm keeps the wrapper lambda stable between recompositions.
            remember<@Composable () -> Unit>(blur, confirm) {
                {
                    DialogBackdropBlur(blur)
                    confirm()
                }
            }
        },
        modifier = modifier.then(styled),
        dismissButton = focusSlot(dismissButton, false, defaultFocus, dismissButton != null),
        icon = icon,
        title = title,
        text = text,
        shape = themedShape,
        containerColor = if (fill != null) {
            // The modifier layers sit outside AlertDialog's own container. An opaque container
            // color would paint over the theme fill, so it is cleared whenever the modifier paints
            // the surface.
            Color.Transparent
        } else {
            containerColor
        },
        iconContentColor = iconContentColor,
        titleContentColor = titleContentColor,
        textContentColor = textContentColor,
        tonalElevation = tonalElevation,
        properties = properties,
    )
}

// Dialog surfaces built on a plain Surface get the same menu-style dressing as
// the alert dialog above. Without a menu style it is the stock Surface.

@Composable
fun ThemedDialogSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    color: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = contentColorFor(color),
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    content: @Composable () -> Unit,
) {
    DialogSound()
    val makeup = PluviaTheme.spec.menuStyle
    if (makeup == null) {
        Surface(
            modifier = modifier,
            shape = shape,
            color = color,
            contentColor = contentColor,
            tonalElevation = tonalElevation,
            shadowElevation = shadowElevation,
            border = border,
            content = content,
        )
        return
    }
    MenuStyledDialogSurface(
        menu = makeup,
        modifier = modifier,
        shape = shape,
        color = color,
        contentColor = contentColor,
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
        border = border,
        content = content,
    )
}

@Composable
fun MenuStyledDialogSurface(
    menu: ThemeMenu,
    modifier: Modifier,
    shape: Shape,
    color: Color,
    contentColor: Color,
    tonalElevation: Dp,
    shadowElevation: Dp,
    border: BorderStroke?,
    content: @Composable () -> Unit,
) {
    val themedShape = PluviaTheme.menuShape(shape)
    val themedColor = PluviaTheme.menuColor(color)
    val opacity = menu.opacity
    val styledColor = if (opacity == null) {
        themedColor
    } else {
        // The opacity is clamped first, so 1.4 becomes 1 and -0.2 becomes 0.
        themedColor.scaleAlpha(opacity.coerceIn(0f, 1f))
    }
    // Only a non-empty fill paints the surface; the Surface color then becomes
    // transparent.
    val fill = menu.fill?.takeIf { !it.isEmpty }
    val styled = Modifier
        .then(if (fill != null) Modifier.background(styledColor, themedShape) else Modifier)
        .themeFill(fill, themedShape, alpha = menuFillAlpha(menu))
        .menuGlow(menuGlowColor(menu), PluviaTheme.menuGlow, themedShape)
    val blur = PluviaTheme.menuBlur
    val themedContent: @Composable () -> Unit = if (blur == null) {
        content
    } else {
        remember<@Composable () -> Unit>(blur, content) {
            {
                DialogBackdropBlur(blur)
                content()
            }
        }
    }
    Surface(
        modifier = modifier.then(styled),
        shape = themedShape,
        color = if (fill != null) Color.Transparent else styledColor,
        contentColor = PluviaTheme.onMenuColor(contentColor),
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
        border = PluviaTheme.menuBorder ?: border,
        content = themedContent,
    )
}

/**
 * Blurs what lies behind the enclosing dialog window by [radius]. Does nothing
 * below API 31 or when not hosted in a dialog window.
 */
@Composable
fun DialogBackdropBlur(radius: Dp) {
    // The blurBehindRadius attribute is only applied from API 31.
    if (Build.VERSION.SDK_INT < 31) return
    // Outside a dialog window the parent cast fails and the call returns without doing anything.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window ?: return
    // For example, 12dp at density 2.5 rounds to 30px.
    val radiusPx = with(LocalDensity.current) { radius.roundToPx() }
    // The effect is keyed on the window and the pixel radius, so a radius change sets the
    // attributes again. The empty onDispose leaves the flag and radius set on the window.
    DisposableEffect(window, radiusPx) {
        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        val lp = window.attributes
        lp.blurBehindRadius = radiusPx
        // The attributes are assigned back because changing the returned params alone does not
        // push the new radius to the window.
        window.attributes = lp
        onDispose { }
    }
}

/** Draws a glow of stacked translucent strokes along [shape]'s outline; no-op when [radius] is null. */
fun Modifier.menuGlow(
    color: Color,
    radius: Dp?,
    shape: Shape,
): Modifier {
    if (radius == null) return this
    return drawWithCache {
        // The outline path is built in the cache block, so it is rebuilt only when the size or a
        // state read here changes, not on every draw.
        val path = Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawWithCache)) }
        val rPx = radius.toPx()
        // Stroke widths grow evenly up to twice the radius. For a 6px radius they are 2, 4, 6, 8,
        // 10 and 12px. Each stroke is centred on the outline, so the widest reaches 6px outside
        // it. Where all six overlap next to the edge, the combined alpha is 1 - 0.88^6, about
        // 0.54, and it fades to 0.12 at the outer rim.
        val strokes = (1..GLOW_STEPS).map { Stroke(width = rPx * 2f * it / GLOW_STEPS) }
        onDrawWithContent {
            // The content is drawn first so the glow lies on top of it. The inner half of each
            // stroke also covers the edge of the content inside the shape.
            drawContent()
            strokes.forEach { s -> drawPath(path, color, GLOW_STEP_ALPHA, s) }
        }
    }
}

/** The menu fill's alpha: the menu opacity clamped to 0..1, or 1 when unset. */
fun menuFillAlpha(menu: ThemeMenu): Float = menu.opacity?.coerceIn(0f, 1f) ?: 1f

/** The menu's border color, or the theme focus color when unset. */
@Composable
fun menuGlowColor(menu: ThemeMenu): Color = menu.borderColor?.let { Color(it) } ?: PluviaTheme.colors.focus

/** Panel color: the theme panel fill's flat color when declared, else [color]. */
@Composable
fun themedPanelColor(color: Color): Color {
    // With no panel fill or no flat color, the caller's color goes through PluviaTheme.panel.
    val base = PluviaTheme.spec.panelFill?.color ?: return PluviaTheme.panel(color)
    return PluviaTheme.panel(Color(base))
}

/** Draws only the layers of the theme's panel fill; unchanged when it has none. */
@Composable
fun Modifier.themePanelLayers(): Modifier {
    val spec = PluviaTheme.spec
    // A panel fill with an empty layer list leaves the modifier unchanged.
    val fill = spec.panelFill?.takeIf { it.layers.isNotEmpty() } ?: return this
    return themeFill(
        ThemeFill(fill.layers),
        alpha = spec.panelOpacity?.coerceIn(0f, 1f) ?: 1f,
        slideSec = PluviaTheme.panelSlideSec,
    )
}

/**
 * The theme's row-focus treatment, or null when the theme has no focus style
 * or one with neither fill nor underline. A ring width of 0 means no ring.
 */
@Composable
fun themedRowFocus(): ThemedRowFocus? {
    val style = PluviaTheme.spec.focusStyle ?: return null
    /**
     * A style that declares only a ring yields null, so rows then get no themed focus at all.
     */
    if (style.fill == null && style.underline == null) return null
    val s = PluviaTheme.focusStyle
    return ThemedRowFocus(
        fill = s.fill,
        onFill = s.onFill,
        underline = s.underline,
        underlineHeight = s.underlineHeight,
        ring = style.ringDp?.takeIf { it > 0f }?.let { BorderStroke(it.dp, s.ringColor) },
        underlineSlideSec = PluviaTheme.underlineSlideSec,
        windowFocused = LocalWindowInfo.current.isWindowFocused,
    )
}

/**
 * The text color for a focused row: [ThemedRowFocus.onFill] over a non-empty
 * theme fill while the window has input focus, else [base].
 */
fun ThemedRowFocus?.contentColor(
    focused: Boolean,
    base: Color,
): Color = if (focused && this != null && windowFocused && fill?.isEmpty == false) onFill ?: base else base

/**
 * Paints a focused row: the theme fill clipped to [shape], a sliding or static
 * underline, and the border ring, each only when declared. A no-op when the row
 * isn't focused or the window lacks input focus.
 */
fun Modifier.themedFocusRow(
    focus: ThemedRowFocus,
    focused: Boolean,
    shape: Shape,
): Modifier {
    // When the window loses input focus, none of the layers, the ring included, is painted.
    if (!focused || !focus.windowFocused) return this
    var m = themeFill(focus.fill, shape)
    focus.underline?.let { brush ->
        val h = focus.underlineHeight
        val slide = focus.underlineSlideSec
        m = if (slide == null) {
            m.drawBehind {
                val hPx = h.toPx()
                // The underline hugs the bottom edge: a 48px row with a 3px height is drawn from
                // y=45 to 48.
                drawRect(brush, Offset(0f, size.height - hPx), Size(size.width, hPx))
            }
        } else {
            m.slidingUnderline(brush, h, slide)
        }
    }
    // The ring is added last so it is applied after the fill and underline.
    focus.ring?.let { m = m.border(it, shape) }
    return m
}
