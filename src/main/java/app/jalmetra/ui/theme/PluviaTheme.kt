package app.jalmetra.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.jalmetra.theme.HomeRowGeometry
import app.jalmetra.theme.ThemeFill
import app.jalmetra.theme.ThemeHero
import app.jalmetra.theme.ThemeLayout
import app.jalmetra.theme.ThemeSpec
import app.jalmetra.theme.ThemeTypography

import java.util.Locale

/**
 * The theme + theme-spec accessor.
 *
 * **Unthemed fallback:** most accessors return `LocalPluviaColors.current
 * .<field> ?: <classic default>` (or the spec field when there's no classic
 * analog). With no theme active each role is null, so every accessor yields its
 * fallback — the same Material/classic value the caller passes in. A role only
 * diverges once a theme actually sets it.
 */
object PluviaTheme {
    /** Fully-rounded ("pill") corner shape: 50% corners. */
    val pillShape: Shape = RoundedCornerShape(50)

    /** The live (possibly themed) palette. See [PluviaColors]. */
    val colors: PluviaColors
        @Composable get() = LocalPluviaColors.current

    /** The raw active [ThemeSpec]. Prefer the typed accessors below. */
    val spec: ThemeSpec
        @Composable get() = LocalThemeSpec.current

    /**
     * The target corner radius (never negative), or null when no
     * `corner_radius_dp` is set. Read by [radius].
     */
    val cornerRadius: Dp?
        @Composable get() = LocalThemeSpec.current.cornerRadiusDp?.coerceAtLeast(0f)?.dp

    /** Whether the active theme supplies a background image or gradient. */
    val hasBackdrop: Boolean
        @Composable get() {
            val s = LocalThemeSpec.current
            return s.backgroundImage != null || s.backgroundGradient != null
        }

    /**
     * The background a full-bleed screen paints behind everything: transparent
     * when a backdrop (image/gradient) is set, else the Material color scheme's
     * background.
     */
    val screenBackground: androidx.compose.ui.graphics.Color
        @Composable get() {
            // A backdrop is painted behind the screen, so the screen itself must stay transparent
            // for it to show through.
            if (hasBackdrop) {
                return androidx.compose.ui.graphics.Color.Transparent
            }
            return MaterialTheme.colorScheme.background
        }

    /** Whether a non-empty theme is active. */
    val isThemed: Boolean
        @Composable get() = !LocalThemeSpec.current.isEmpty

    /**
     * The backing for every bar/header/footer: transparent with no theme, the
     * [bar][PluviaColors.bar] role when the theme sets `bar` explicitly, else
     * the bar role with its alpha raised to at least 0.75.
     */
    val barBacking: Color
        @Composable get() {
            val s = LocalThemeSpec.current
            // Order matters. An empty spec stays transparent whatever the bar role holds. An
            // explicit `bar` keeps its authored alpha, even a low one. A bar that is not set
            // explicitly only has its alpha raised, so 0.4 becomes 0.75 while 0.9 stays 0.9.
            return when {
                s.isEmpty -> Color.Transparent
                s.bar != null -> LocalPluviaColors.current.bar
                else -> LocalPluviaColors.current.bar.let { it.copy(alpha = it.alpha.coerceAtLeast(0.75f)) }
            }
        }

    /**
     * The corner radius [dp] scaled by the theme's corner radius relative to
     * the reference corner; [dp] unchanged when no radius is set.
     */
    @Composable
    fun radius(dp: Dp): Dp {
        val r = cornerRadius ?: return dp
        // The theme radius is read as a ratio to REFERENCE_CORNER, so every caller's radius scales
        // by the same factor. A theme radius equal to the reference leaves [dp] unchanged, twice
        // the reference doubles it, and 0 gives square corners.
        return dp * (r / REFERENCE_CORNER)
    }

    /** Rounded shape through [radius] so every theme-owned shape scales the same. */
    @Composable
    fun shape(dp: Dp): Shape = RoundedCornerShape(radius(dp))

    /** Whether a non-empty active theme has a light background ([isLightBackground]). */
    val isLight: Boolean
        @Composable get() {
            val s = LocalThemeSpec.current
            // The empty check comes first, so an unthemed app never reports light.
            return !s.isEmpty && isLightBackground(s)
        }

    /** Card/tile fill: the theme `card` role, else the caller's [fallback]. */
    @Composable
    fun cardColor(fallback: Color): Color = LocalPluviaColors.current.card ?: fallback

    /** Content color on the [cardColor] fill: the theme `on_card`, else [fallback]. */
    @Composable
    fun onCardColor(fallback: Color): Color = LocalPluviaColors.current.onCard ?: fallback

    /** The theme accent brush when set, else a solid [fallback]. */
    @Composable
    fun accentBrush(fallback: Color): Brush = LocalPluviaColors.current.accentBrush ?: SolidColor(fallback)

    /** Raw active theme accent brush (`null` = none). */
    val accentGradientBrush: Brush?
        @Composable get() = LocalPluviaColors.current.accentBrush

    /** Theme-aware toggle color: the theme `toggle` role, else [fallback]. */
    @Composable
    fun toggleColor(fallback: Color): Color = LocalPluviaColors.current.toggle ?: fallback

    /** Theme-aware toggle-on fill: [toggleFill] when set, else a solid [fallback]. */
    @Composable
    fun toggleBrush(fallback: Color): Brush = toggleFill ?: SolidColor(fallback)

    /**
     * Theme-aware toggle-on fill brush: the theme's `controls.toggle_on` fill,
     * else the accent brush, else the flat `toggle` role; `null` when none is set.
     */
    val toggleFill: Brush?
        @Composable get() {
            val c = LocalPluviaColors.current
            val fill = LocalThemeSpec.current.controls?.toggleOn?.let {
                themeFillBrush(it, LocalDensity.current.density)
            }
            // Precedence is the `controls.toggle_on` fill, then the accent brush, then the flat
            // `toggle` role. Null comes back only when all three are absent.
            return fill ?: c.accentBrush ?: c.toggle?.let { SolidColor(it) }
        }

    /** Progress indicator color: the theme `toggle` role, else
     * [ProgressIndicatorDefaults.linearColor]. */
    val progressColor: Color
        @Composable get() = LocalPluviaColors.current.toggle ?: ProgressIndicatorDefaults.linearColor

    /**
     * Theme-aware switch colors. The checked track uses the `toggle` role (else
     * the `controls.toggle_on` flat color); the checked thumb uses
     * `controls.thumb_on`, else a color readable on the track. The unchecked
     * track/thumb use `controls.toggle_off`/`thumb_off`, made readable against
     * the background. When nothing is set, returns [SwitchDefaults.colors].
     */
    @Composable
    fun switchColors(): SwitchColors {
        val c = spec.controls
        // The checked track prefers the `toggle` role. Only without it does the flat color of
        // `controls.toggle_on` apply.
        val track = LocalPluviaColors.current.toggle ?: c?.toggleOn?.flatColor.toColor()
        // Stock colors are returned only when none of the four inputs is set. Setting any single
        // one, such as just `thumb_off`, switches to the themed path below.
        if (
            track == null &&
            c?.thumbOn == null &&
            c?.thumbOff == null &&
            c?.toggleOff == null
        ) {
            return SwitchDefaults.colors()
        }
        val d = SwitchDefaults.colors()
        val onCol = track ?: d.checkedTrackColor
        val scheme = MaterialTheme.colorScheme
        val thumbOn = c?.thumbOn.toColor() ?: onSwitchTrack(onCol, scheme)
        val offCol = c?.toggleOff.toColor()?.let {
            // The OFF track goes through readable() against background, surface and
            // surfaceVariant, the surfaces a switch may sit on, with a 1.5 threshold.
            readable(it, 1.5f, listOf(scheme.background, scheme.surface, scheme.surfaceVariant))
        }
        val thumbOff = c?.thumbOff.toColor()?.let {
            // The OFF thumb is checked against the OFF track actually drawn, themed or default.
            // That is why it is computed after offCol.
            readable(it, 1.5f, listOf(offCol ?: d.uncheckedTrackColor))
        } ?: d.uncheckedThumbColor
        return SwitchDefaults.colors(
            checkedThumbColor = thumbOn,
            checkedTrackColor = onCol,
            checkedIconColor = onCol,
            uncheckedThumbColor = thumbOff,
            uncheckedTrackColor = offCol ?: d.uncheckedTrackColor,
            // Without a themed OFF track, keep Material's default outline.
            uncheckedBorderColor = if (offCol != null) Color.Transparent else d.uncheckedBorderColor,
        )
    }

    /** The active theme's switch style. */
    val switchStyle: ThemedSwitchStyle?
        @Composable get() = styles.switch

    /** Theme-aware slider colors: `controls.slider_thumb` (else `toggle`) for the
     * thumb, `toggle` for the active track and `controls.slider_track` for the
     * inactive track. When nothing is set, returns [SliderDefaults.colors]. */
    @Composable
    fun sliderColors(): SliderColors {
        val c = spec.controls
        val thumb = LocalPluviaColors.current.toggle
        if (
            thumb == null &&
            c?.sliderThumb == null &&
            c?.sliderTrack == null
        ) {
            return SliderDefaults.colors()
        }
        val d = SliderDefaults.colors()
        // Thumb precedence is `slider_thumb`, then `toggle`, then the default. The active track
        // has no slider-specific override and follows `toggle` alone.
        val thumbColor = c?.sliderThumb.toColor() ?: thumb ?: d.thumbColor
        val activeTrackColor = thumb ?: d.activeTrackColor
        return SliderDefaults.colors(
            thumbColor = thumbColor,
            activeTrackColor = activeTrackColor,
            inactiveTrackColor = c?.sliderTrack.toColor() ?: d.inactiveTrackColor,
        )
    }

    /** The custom slider's INACTIVE track: the `slider_track` override over the
     * classic [fallback]. */
    @Composable
    fun sliderTrackColor(fallback: Color): Color = spec.controls?.sliderTrack.toColor() ?: fallback

    /** The custom slider's THUMB: the `slider_thumb` override over the classic
     * [fallback]. */
    @Composable
    fun sliderThumbColor(fallback: Color): Color = spec.controls?.sliderThumb.toColor() ?: fallback

    /** Button fill brush: the theme's `controls.button_fill`, else a solid
     * [buttonColor] of [fallback]. */
    @Composable
    fun buttonBrush(fallback: Color): Brush {
        val fill = spec.controls?.buttonFill
        // With no `button_fill`, the solid fallback still passes through [buttonColor], so the
        // theme's `button` role applies before [fallback].
        return fill?.let { themeFillBrush(it, LocalDensity.current.density) } ?: SolidColor(buttonColor(fallback))
    }

    /** Optional focus fill from `controls.button_focus_fill`; themes that do not
     * set it return [base] unchanged. */
    @Composable
    fun buttonFocusBrush(base: Brush?): Brush? {
        val fill = spec.controls?.buttonFocusFill
        return fill?.let { themeFillBrush(it, LocalDensity.current.density) } ?: base
    }

    /** Ink for [buttonFocusBrush]. A flat focus fill gets a readable ink chosen
     * from the authored `on_button_focus` and [fallback]; otherwise the authored
     * ink, else [fallback]. */
    @Composable
    fun onButtonFocusColor(fallback: Color): Color {
        val controls = spec.controls ?: return fallback
        // Ink is chosen only when the focus fill has a flat color. A fill without one gives no
        // single color to test against, so it falls through to the authored ink.
        controls.buttonFocusFill?.flatColor?.let { fill ->
            return onFill(
                fill = Color(fill),
                under = MaterialTheme.colorScheme.background,
                candidates = listOf(controls.onButtonFocus.toColor(), fallback),
            )
        }
        return controls.onButtonFocus?.toColor() ?: fallback
    }

    /** Optional button underline from `controls.button_underline_dp` in
     * `button_underline_color` (else the scheme's outline); null when unset. */
    val buttonUnderline: BorderStroke?
        @Composable get() {
            val controls = spec.controls ?: return null
            // A width of zero or below is treated as unset.
            val width = controls.buttonUnderlineDp
                ?.takeIf { it > 0f }
                ?.dp
                ?: return null
            val color = controls.buttonUnderlineColor.toColor() ?: MaterialTheme.colorScheme.outline
            return BorderStroke(width, color)
        }

    /**
     * Theme-aware outlined button colors: `button` as container (else
     * transparent), `on_button` as content (else the scheme's primary). With
     * neither role set: Material's outlined defaults.
     */
    @Composable
    fun outlinedButtonColors(): ButtonColors {
        val c = LocalPluviaColors.current
        // Either role alone switches to themed colors. A missing container is transparent and
        // missing content is `primary`.
        if (c.button == null && c.onButton == null) return ButtonDefaults.outlinedButtonColors()
        val container = c.button ?: Color.Transparent
        val content = c.onButton ?: MaterialTheme.colorScheme.primary
        return ButtonDefaults.outlinedButtonColors(
            containerColor = container,
            contentColor = content,
        )
    }

    /**
     * Theme-aware FILLED (tonal) button colors: `button` = container,
     * `on_button` = content. With neither role set: Material's tonal defaults.
     */
    @Composable
    fun tonalButtonColors(): ButtonColors {
        val c = LocalPluviaColors.current
        // Either role alone switches to themed colors. Each missing one falls back to the scheme's
        // secondary-container pair.
        if (c.button == null && c.onButton == null) return ButtonDefaults.filledTonalButtonColors()
        val container = c.button ?: MaterialTheme.colorScheme.secondaryContainer
        val content = c.onButton ?: MaterialTheme.colorScheme.onSecondaryContainer
        return ButtonDefaults.filledTonalButtonColors(
            containerColor = container,
            contentColor = content,
        )
    }

    /**
     * Custom-button roles: the theme's `button`/`on_button`, else the caller's
     * classic [fallback].
     */
    @Composable
    fun buttonColor(fallback: Color): Color = LocalPluviaColors.current.button ?: fallback

    @Composable
    fun onButtonColor(fallback: Color): Color = LocalPluviaColors.current.onButton ?: fallback

    /** Popup-menu surface roles: the theme's `menu`/`on_menu`, else the caller's
     * classic [fallback]. */
    @Composable
    fun menuColor(fallback: Color): Color = LocalPluviaColors.current.menu ?: fallback

    @Composable
    fun onMenuColor(fallback: Color): Color = LocalPluviaColors.current.onMenu ?: fallback

    /**
     * Theme-aware confirmation-dialog colors, from the menu roles over the
     * AlertDialog defaults.
     */
    val dialogContainerColor: Color
        /**
         * Dialogs take the same `menu_style.opacity` as dropdown menus.
         */
        @Composable get() = menuColor(AlertDialogDefaults.containerColor).menuOpacity()

    val dialogTitleColor: Color
        @Composable get() = onMenuColor(AlertDialogDefaults.titleContentColor)

    val dialogTextColor: Color
        @Composable get() = LocalPluviaColors.current.onMenuMuted ?: AlertDialogDefaults.textContentColor

    /**
     * The dropdown menu surface fill. `menu_style.opacity` scales the fill's
     * own alpha.
     */
    val menuContainerColor: Color
        @Composable get() = menuColor(MenuDefaults.containerColor).menuOpacity()

    /**
     * Unlike [panel], the opacity is not clamped here before scaling.
     */
    @Composable
    private fun Color.menuOpacity(): Color = spec.menuStyle?.opacity?.let { alpha -> scaleAlpha(alpha) } ?: this

    /** Menu shape: rounded by `menu_style.corner_radius_dp` when set, else [default]. */
    @Composable
    fun menuShape(default: Shape): Shape {
        val radiusDp = spec.menuStyle?.cornerRadiusDp ?: return default
        // This radius is absolute dp, not passed through [radius]. A negative value is clamped to
        // 0.
        return RoundedCornerShape(radiusDp.coerceAtLeast(0f).dp)
    }

    /** The `menu_style` surface fill — `null` = absent. */
    val menuFill: ThemeFill?
        @Composable get() = spec.menuStyle?.fill

    /** Menu blur radius (`menu_style.blur_dp`) — `null` = caller default. */
    val menuBlur: Dp?
        @Composable get() = spec.menuStyle?.blurDp?.takeIf { it > 0f }?.dp

    /** The menu edge stroke: `menu_style.border_dp` in `border_color` (else the
     * `focus` role); null when no border is set. */
    val menuBorder: BorderStroke?
        @Composable get() {
            val m = spec.menuStyle
            // The border exists only for a positive `border_dp`. Its color falls back to the
            // `focus` role.
            return m?.borderDp?.takeIf { it > 0f }?.let { w ->
                BorderStroke(w.dp, m.borderColor.toColor() ?: LocalPluviaColors.current.focus)
            }
        }

    /** Menu glow radius (`menu_style.glow_dp`) — `null` = no glow. */
    val menuGlow: Dp?
        @Composable get() = spec.menuStyle?.glowDp?.takeIf { it > 0f }?.dp

    /** The selected row's fill: `menu_style.focus_fill` over the caller's classic
     * [fallback]. */
    @Composable
    fun menuFocusColor(fallback: Color): Color =
        spec.menuStyle?.focusFill?.toColor() ?: fallback

    /**
     * Ink for the focused menu row: with a `focus_fill`, a readable ink chosen
     * from `menu_style.on_focus` and [fallback] over that fill; otherwise
     * `on_focus`, else [fallback].
     */
    @Composable
    fun onMenuFocusColor(fallback: Color): Color {
        val m = spec.menuStyle
        m?.focusFill?.toColor()?.let { fill ->
            val under = LocalPluviaColors.current.menu ?: MaterialTheme.colorScheme.surfaceContainer
            return onFill(
                fill = fill,
                under = under,
                candidates = listOf(m?.onFocus.toColor(), fallback),
            )
        }
        return m?.onFocus?.toColor() ?: fallback
    }

    /** The theme's panel fill ([ThemeSpec.panelFill]) — `null` = absent. */
    val panelFill: ThemeFill?
        @Composable get() = spec.panelFill

    /**
     * Theme-aware DropdownMenuItem colors: `on_menu` for text and both icons,
     * at 0.5 alpha for the disabled states. Without `on_menu`: stock item colors.
     */
    @Composable
    fun menuItemColors(): MenuItemColors {
        // A single `on_menu` feeds text and both icons. Without it the stock item colors apply
        // unchanged.
        val surface = LocalPluviaColors.current.onMenu
            ?: return MenuDefaults.itemColors()
        val content = surface
        // copy() replaces alpha rather than multiplying it. An `on_menu` at alpha 0.8 gives
        // disabled ink at 0.5, not 0.4.
        val disabled = surface.copy(alpha = 0.5f)
        return MenuDefaults.itemColors(
            textColor = content,
            leadingIconColor = content,
            trailingIconColor = content,
            disabledTextColor = disabled,
            disabledLeadingIconColor = disabled,
            disabledTrailingIconColor = disabled,
        )
    }

    /** Focus aura radius: the theme `focus_glow_dp`, else null (no halo). */
    val focusGlow: Dp?
        @Composable get() = LocalThemeSpec.current.focusGlowDp?.takeIf { it > 0f }?.dp

    /** The library-layout geometry ([ThemeLayout]), or [EMPTY_LAYOUT]. */
    val layout: ThemeLayout
        @Composable get() = LocalThemeSpec.current.layout ?: EMPTY_LAYOUT

    /** Card-size multiplier, default 1. */
    val cardScale: Float
        /**
         * The value is clamped to 0.5–1.5, so an authored 3 yields 1.5.
         */
        @Composable get() = layout.cardScale?.coerceIn(0.5f, 1.5f) ?: 1f

    /** Hero-banner height multiplier, default 1. */
    val heroScale: Float
        /**
         * The value is clamped to 0.5–2.
         */
        @Composable get() = layout.heroScale?.coerceIn(0.5f, 2f) ?: 1f

    /** Card tilt in degrees, default 0. */
    val cardTilt: Float
        /**
         * The value is clamped to ±15 degrees, so -20 becomes -15.
         */
        @Composable get() = layout.cardTiltDeg?.coerceIn(-15f, 15f) ?: 0f

    /** Focused-card tilt in degrees, or `null` when only the resting tilt is set. */
    val cardTiltAfter: Float?
        @Composable get() = layout.cardTiltAfterDeg?.coerceIn(-15f, 15f)

    /** Card TURN in degrees, default 0. */
    val cardTurn: Float
        /**
         * The value is clamped to ±45 degrees.
         */
        @Composable get() = layout.cardTurnDeg?.coerceIn(-45f, 45f) ?: 0f

    /** Focused-card TURN override in degrees, or `null` when unset. */
    val cardTurnAfter: Float?
        @Composable get() = layout.cardTurnAfterDeg?.coerceIn(-45f, 45f)

    /** Camera distance for card TURN, or null when unset. */
    val cardTurnPerspective: Dp?
        @Composable get() = layout.cardTurnPerspectiveDp
            ?.takeIf { it > 0f }
            ?.coerceIn(100f, 10_000f)
            ?.dp

    /** Whether focused cards reset to a flat face. */
    val cardFocusedFlat: Boolean
        @Composable get() = layout.cardFocusedFlat == true

    /** Whether any per-slot card pose (focused tilt, turn, focused turn, focused flat) is set. */
    val cardPosePerSlot: Boolean
        /**
         * The resting `card_tilt_deg` alone is left out. Only focused or turn settings count as a
         * per-slot pose, and `card_focused_flat` counts only when true.
         */
        @Composable get() = layout.cardTiltAfterDeg != null ||
            layout.cardTurnDeg != null ||
            layout.cardTurnAfterDeg != null ||
            layout.cardFocusedFlat == true

    /** Hide the card badges. */
    val hideBadges: Boolean
        @Composable get() = layout.hideBadges == true

    /** Hide the bottom hint row. */
    val hideFooterHints: Boolean
        @Composable get() = layout.hideFooterHints == true

    /** Hide the tab item-count suffixes. */
    val hideTabCounts: Boolean
        @Composable get() = layout.hideTabCounts == true

    /** Optional explicit grid column count (at most 12). `null` keeps the
     * adaptive width. */
    val gridColumns: Int?
        @Composable get() = layout.gridColumns?.takeIf { it > 0 }?.coerceAtMost(12)

    /** Optional grid tile aspect, clamped to 0.25–4; null keeps the stock aspect. */
    val gridTileAspect: Float?
        @Composable get() = layout.gridTileAspect
            ?.takeIf { it.isFinite() && it > 0f }
            ?.coerceIn(0.25f, 4f)

    /** Whether the shelf prefers wide covers first. Absent = true. */
    val shelfWideFirst: Boolean
        /**
         * Null counts as true. Only an explicit false turns wide-first off.
         */
        @Composable get() = layout.shelfWideFirst != false

    /** The shelf-row anchor: the theme's `shelf_row_anchor` (0–1), else
     * [HomeRowGeometry.STOCK]'s anchor. */
    val shelfRowAnchor: Float
        /**
         * NaN and infinities fall back to the stock anchor. Finite values are clamped, so 1.7
         * becomes 1.
         */
        @Composable get() = layout.shelfRowAnchor
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: HomeRowGeometry.STOCK.anchor.toFloat()

    /** Shelf-row pixel offset: the theme's `shelf_row_offset_px`, else
     * [HomeRowGeometry.STOCK]'s offset. */
    val shelfRowOffsetPx: Float
        @Composable get() = layout.shelfRowOffsetPx
            ?.takeIf { it.isFinite() }
            ?: HomeRowGeometry.STOCK.offsetPx.toFloat()

    /** Horizontal offset for shelf card titles: the theme's value, else
     * [HomeRowGeometry.STOCK]'s title offset, else 0. */
    val shelfTitleOffsetPx: Float
        @Composable get() = layout.shelfTitleOffsetPx
            ?.takeIf { it.isFinite() }
            ?: (HomeRowGeometry.STOCK.titleOffsetPx ?: 0.0).toFloat()

    /** Hide the shelf card's title. */
    val shelfHideTitle: Boolean
        @Composable get() = layout.shelfHideTitle == true

    /** Hide the shelf card's subtitle. */
    val shelfHideSubtitle: Boolean
        @Composable get() = layout.shelfHideSubtitle == true

    /** Whether titles are centered (`title_align` = "center", any case). */
    val centerTitles: Boolean
        /**
         * A null `title_align` compares unequal here, so titles stay uncentered.
         */
        @Composable get() = layout.titleAlign.equals("center", ignoreCase = true)

    /** The grid-card corner shape: the authored `card_corner_radius_dp`, else
     * [shape] of [dp]. */
    @Composable
    fun cardShape(dp: Dp): Shape {
        // An authored card radius is absolute dp and not scaled by the theme corner radius. Only
        // when it is absent does [shape] scale [dp]. A negative value becomes square corners.
        val authored = layout.cardCornerRadiusDp?.coerceAtLeast(0f) ?: return shape(dp)
        return RoundedCornerShape(authored.dp)
    }

    /** The icon corner shape: the authored `icon_corner_radius_dp`, else
     * [shape] of [dp]. */
    @Composable
    fun iconShape(dp: Dp): Shape {
        val authored = layout.iconCornerRadiusDp?.coerceAtLeast(0f) ?: return shape(dp)
        return RoundedCornerShape(authored.dp)
    }

    /**
     * Panel color: [color] with its alpha scaled by the theme's panel opacity
     * (0–1); [color] unchanged when none is set.
     */
    @Composable
    fun panel(color: Color): Color {
        val opacity = spec.panelOpacity ?: return color
        // Opacity is clamped first, so 1.4 behaves as 1 and leaves [color] as is, while -0.2
        // behaves as 0.
        return color.scaleAlpha(opacity.coerceIn(0f, 1f))
    }

    // Component style bundles: the themed styles, else the unthemed ones.
    private val styles: ThemedStyles
        /**
         * Unthemed styles apply only when the palette carries no bundle.
         */
        @Composable get() = colors.styles ?: unthemedStyles

    val headerStyle: ThemedBarStyle
        @Composable get() = styles.header

    val footerStyle: ThemedBarStyle
        @Composable get() = styles.footer

    val focusStyle: ThemedFocusStyle
        @Composable get() = styles.focus

    /**
     * Heading color: [fallback] with no theme; else `text_roles.heading`, else
     * the scheme's `onSurface`.
     */
    @Composable
    fun headingColor(fallback: Color): Color {
        val s = LocalThemeSpec.current
        // The empty check comes first, so unthemed screens get [fallback]. A themed spec without
        // `text_roles.heading` gets `onSurface`, not [fallback].
        if (s.isEmpty) return fallback
        s.textRoles?.heading.toColor()?.let { return it }
        return MaterialTheme.colorScheme.onSurface
    }

    /** Subtitle color: `text_roles.subtitle`, else [fallback]. */
    @Composable
    fun subtitleColor(fallback: Color): Color =
        spec.textRoles?.subtitle.toColor() ?: fallback

    /**
     * Title text outline (`layout.title_stroke_dp` / `_color` / `_blur_dp`).
     * Null when no stroke is set.
     */
    val titleOutline: ThemedTextOutline?
        @Composable get() = outline(
            layout.titleStrokeDp,
            layout.titleStrokeColor,
            layout.titleStrokeBlurDp,
        )

    /** Subtitle text outline, the sibling of [titleOutline]. */
    val subtitleOutline: ThemedTextOutline?
        @Composable get() = outline(
            layout.subtitleStrokeDp,
            layout.subtitleStrokeColor,
            layout.subtitleStrokeBlurDp,
        )

    private fun outline(width: Float?, color: Int?, blur: Float?): ThemedTextOutline? {
        // A width of zero or below means no outline, whatever the color or blur.
        val w = width?.takeIf { it > 0f }?.dp ?: return null
        // No color declared → black.
        val c = color.toColor() ?: Color.Black
        // No blur declared → 0 (a hard stroke).
        val b = (blur ?: 0f).coerceAtLeast(0f).dp
        return ThemedTextOutline(width = w, color = c, blur = b)
    }

    /**
     * Optional theme glow for text. Returns `null` when the block, a positive
     * radius or the colour is absent.
     */
    val textGlow: Shadow?
        @Composable get() {
            val roles = LocalThemeSpec.current.textRoles ?: return null
            // Glow needs the block, a positive radius and a color. Any one missing disables it.
            val radius = roles.glowDp?.takeIf { it > 0f } ?: return null
            val color = roles.glowColor.toColor() ?: return null
            return Shadow(
                color = color,
                offset = Offset.Zero,
                blurRadius = radius * LocalDensity.current.density,
            )
        }

    /** The typography block, else null. */
    val typography: ThemeTypography?
        @Composable get() = LocalThemeSpec.current.typography

    /**
     * Screen title text style: [style] with its font size scaled by
     * `typography.title_scale` (0.8–1.3). Absent scale → [style] verbatim.
     */
    @Composable
    fun titleTextStyle(style: TextStyle): TextStyle {
        val scale = spec.typography?.titleScale ?: return style
        // Out-of-range scales are clamped, so 2 becomes 1.3 and 0.5 becomes 0.8.
        return style.scaled(scale.coerceIn(0.8f, 1.3f))
    }

    /**
     * Footer text style: [style] with its font size scaled by
     * `typography.footer_scale` (0.8–1.3). Absent scale → [style] verbatim.
     */
    @Composable
    fun footerTextStyle(style: TextStyle): TextStyle {
        val scale = spec.typography?.footerScale ?: return style
        return style.scaled(scale.coerceIn(0.8f, 1.3f))
    }

    /** Selected tab fill from `controls.tab_fill`. Null = absent. */
    val selectedTabFill: Color?
        @Composable get() = LocalThemeSpec.current.controls?.tabFill.toColor()

    /**
     * Ink over the selected tab. With no theme: the scheme's `onPrimary`.
     * Otherwise a readable ink over the tab fill (`controls.tab_fill`, else the
     * accent gradient's first color, else `primary`), chosen from `on_tab`,
     * `onPrimary` and the theme text color.
     */
    val onSelectedTab: Color
        @Composable get() {
            val s = LocalThemeSpec.current
            val scheme = MaterialTheme.colorScheme
            // Unthemed returns early, so `on_tab` and the readable choice never apply without a
            // theme.
            if (s.isEmpty) return scheme.onPrimary
            val c = s.controls
            // The fill to read against is `tab_fill`, then the accent gradient's first color, then
            // `primary`. An empty gradient list falls through to `primary`.
            val fill = c?.tabFill.toColor() ?: s.accentGradient?.colors?.firstOrNull().toColor()
                ?: scheme.primary
            return onFill(
                fill = fill,
                under = scheme.background,
                candidates = listOf(c?.onTab.toColor(), scheme.onPrimary, s.text.toColor()),
            )
        }

    /** Heading weight: the authored `typography.heading_weight`, else [weight]. */
    @Composable
    fun headingWeight(weight: FontWeight?): FontWeight? {
        val t = spec.typography
        val authored = t?.headingWeight
        // A typography block without the authored weight still returns [weight].
        return if (t == null || authored == null) {
            weight
        } else {
            FontWeight(ThemeTypography.weight(authored))
        }
    }

    /** Selected-item weight: the authored `typography.selected_weight`, else [weight]. */
    @Composable
    fun selectedWeight(weight: FontWeight?): FontWeight? {
        val t = spec.typography
        val authored = t?.selectedWeight
        return if (t == null || authored == null) {
            weight
        } else {
            FontWeight(ThemeTypography.weight(authored))
        }
    }

    /**
     * Heading casing: uppercases [text] when `heading_uppercase` (else
     * `all_uppercase`) is true; otherwise [text] unchanged.
     */
    @Composable
    fun headingText(text: String): String {
        val t = spec.typography ?: return text
        // An explicit role flag wins in both directions. `heading_uppercase = false` keeps mixed
        // case even when `all_uppercase` is true.
        val uppercase = t.headingUppercase ?: t.allUppercase
        return when {
            // Locale.ROOT keeps casing independent of the device locale, so for example the
            // Turkish dotted-i mapping never applies.
            uppercase == true -> text.uppercase(Locale.ROOT)
            else -> text
        }
    }

    /**
     * Tab label casing. Explicit `tab_uppercase` wins; absent inherits
     * `all_uppercase`.
     */
    @Composable
    fun tabText(text: String): String {
        val t = spec.typography ?: return text
        val uppercase = t.tabUppercase ?: t.allUppercase
        return when {
            uppercase == true -> text.uppercase(Locale.ROOT)
            else -> text
        }
    }

    /** Footer label casing with its own role override. */
    @Composable
    fun footerText(text: String): String {
        val t = spec.typography ?: return text
        val uppercase = t.footerUppercase ?: t.allUppercase
        return when {
            uppercase == true -> text.uppercase(Locale.ROOT)
            else -> text
        }
    }

    /** Uppercases [text] when `all_uppercase` is true. */
    @Composable
    fun allText(text: String): String {
        val t = spec.typography
        return when {
            t?.allUppercase == true -> text.uppercase(Locale.ROOT)
            else -> text
        }
    }

    /** Whether footer hint glyphs render inverted (`layout.footer_glyph_invert`). */
    val footerGlyphInvert: Boolean
        /**
         * This reads the raw layout, so a missing layout means false.
         */
        @Composable get() = spec.layout?.footerGlyphInvert == true

    /** The theme's hero block. Null = absent. */
    val hero: ThemeHero?
        @Composable get() = LocalThemeSpec.current.hero

    /** `motion.fill_slide_sec` when positive, else null. */
    val fillSlideSec: Float?
        @Composable get() = spec.motion?.fillSlideSec?.takeIf { it > 0f }

    /** `motion.panel_slide_sec` when positive, else null. */
    val panelSlideSec: Float?
        @Composable get() = spec.motion?.panelSlideSec?.takeIf { it > 0f }

    /** `motion.underline_slide_sec` when positive, else null. */
    val underlineSlideSec: Float?
        @Composable get() = spec.motion?.underlineSlideSec?.takeIf { it > 0f }
}
