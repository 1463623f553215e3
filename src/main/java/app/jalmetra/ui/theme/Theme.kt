/*
 * Builds the app's Material theme and palette from a ThemeSpec and draws the theme's backdrop
 * behind the screens. PluviaTheme derives a color scheme, then a PluviaColors that reads that
 * scheme for its bar and switch styles, and provides both with the spec before building the
 * typography inside that scope. Theme fonts and backdrop images come from files and are cached by
 * path, modification time and length, so a replaced file is read again. ThemeFontCache holds a
 * single font, so a new font file replaces the cached one.
 */
package app.jalmetra.ui.theme

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import app.jalmetra.theme.ThemeBar
import app.jalmetra.theme.ThemeSpec
import app.jalmetra.theme.ThemeTypography
import timber.log.Timber
import java.io.File

/**
 * The app's theme: the stock dark Material scheme and [PluviaColors], with the active theme's
 * [themeSpec] laid over both, its font, text size, letter spacing and text glow on every text
 * style, and [LocalThemeSpec] set so the [PluviaTheme] accessors read it.
 */
@Composable
fun PluviaTheme(
    themeSpec: ThemeSpec = ThemeSpec.EMPTY,
    content: @Composable () -> Unit,
) {
    // Density is needed because the gradient brushes inside the palette are built in pixels; a
    // density change must rebuild them.
    val density = LocalDensity.current.density
    // The scheme is rebuilt only when the spec changes, and the palette below reads it for bar
    // text and switch colors.
    val scheme = remember(themeSpec) { themedScheme(themeSpec) }
    val colors = remember(themeSpec, density) { themedColors(themeSpec, scheme, density) }
    val fontFile = themeSpec.fontFile
    // peek only compares the stored path and never touches the file, so recomposing costs nothing
    // once the font is cached; otherwise the file is loaded and cached. No font file gives a null
    // family, which keeps the stock fonts.
    val family = remember(fontFile) { fontFile?.let { ThemeFontCache.peek(it) ?: themeFontFamily(it) } }
    CompositionLocalProvider(
        LocalThemeSpec provides themeSpec,
        LocalPluviaColors provides colors,
    ) {
        // These are read inside the provider so that they come from this call's themeSpec rather
        // than from an enclosing theme.
        val type = PluviaTheme.typography
        val glow = PluviaTheme.textGlow
        // Typography() is the Material default, so each style starts from stock sizes before the
        // theme's scale, spacing and glow are applied.
        val typography = remember(family, type, glow) { Typography().themed(family, type, glow) }
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}

/**
 * The active theme's backdrop, behind the screens that [PluviaTheme.screenBackground] leaves
 * transparent over it: its background image cropped to fill, else its gradient, on the scheme's
 * background. Nothing without one.
 */
@Composable
fun ThemeBackdrop() {
    // Returns without drawing anything, so screens keep their own backgrounds.
    if (!PluviaTheme.hasBackdrop) return
    val spec = PluviaTheme.spec
    val density = LocalDensity.current.density
    // The decoded image is remembered per path; the cache is tried first and a decode runs only on
    // a miss.
    val image = spec.backgroundImage?.let { path -> remember(path) { backdropCache.peek(path) ?: backdropImage(path) } }
    val gradient = remember(spec.backgroundGradient, density) { spec.backgroundGradient?.cssGradientBrush(density) }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // An image wins over a gradient, so a spec with both shows only the image; with neither,
        // only the scheme background is filled.
        when {
            image != null ->
                Image(image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            gradient != null -> Box(Modifier.fillMaxSize().background(gradient))
        }
    }
}

/**
 * Holds backdrop images across compositions, keyed the same way as fonts.
 */
private val backdropCache = BackdropImageCache()

/** The image at [path], cached by path, time and size (the font cache's key); null when it can't be decoded. */
private fun backdropImage(path: String): ImageBitmap? {
    // Keying by time and length as well as path means an image overwritten at the same path is
    // decoded again.
    val key = ThemeFontCache.cacheKey(File(path))
    backdropCache.get(key)?.let { return it }
    val image = BitmapFactory.decodeFile(path)?.asImageBitmap()
    if (image == null) Timber.w("Theme background not decoded: %s", path)
    // The result is stored even when null, next to the warning logged for a file that would not
    // decode.
    backdropCache.put(key, image)
    return image
}

/** Loads [spec]'s font into the cache ahead of the first frame that shows it. */
fun preloadThemeFont(spec: ThemeSpec) {
    // The returned family is dropped; the point is filling ThemeFontCache so PluviaTheme's peek
    // finds it on the first frame.
    spec.fontFile?.let(::themeFontFamily)
}

/** The family of the font file at [path], cached by path, time and size; null when it can't load. */
private fun themeFontFamily(path: String): FontFamily? {
    val file = File(path)
    val key = ThemeFontCache.cacheKey(file)
    ThemeFontCache.get(key)?.let { return it }
    // Any load failure becomes a null family after a warning, so a bad font file falls back to the
    // stock fonts and does not crash.
    val family = try {
        FontFamily(Font(file))
    } catch (e: Exception) {
        Timber.w(e, "Theme font not loaded: %s", path)
        null
    }
    ThemeFontCache.put(key, family)
    return family
}

/**
 * Every style is scaled, then its family, spacing and shadow replaced only where the theme sets
 * one. For example, scale 1.2 turns a 16sp body with 24sp line height into 19.2sp on 28.8sp, while
 * unspecified sizes stay unspecified.
 */
private fun Typography.themed(family: FontFamily?, type: ThemeTypography?, glow: Shadow?): Typography {
    // The active spec comes bounded (ActiveThemeCache.normalize): scale 0.8–1.3, spacing -0.1–0.3 em.
    val scale = type?.scale ?: 1f
    // A set spacing replaces each style's own letter spacing, in em, so it grows with the font
    // size.
    val spacing = type?.letterSpacingEm?.em
    fun TextStyle.f() = scaled(scale).copy(fontFamily = family ?: fontFamily, letterSpacing = spacing ?: letterSpacing, shadow = glow ?: shadow)
    return copy(
        displayLarge = displayLarge.f(), displayMedium = displayMedium.f(), displaySmall = displaySmall.f(),
        headlineLarge = headlineLarge.f(), headlineMedium = headlineMedium.f(), headlineSmall = headlineSmall.f(),
        titleLarge = titleLarge.f(), titleMedium = titleMedium.f(), titleSmall = titleSmall.f(),
        bodyLarge = bodyLarge.f(), bodyMedium = bodyMedium.f(), bodySmall = bodySmall.f(),
        labelLarge = labelLarge.f(), labelMedium = labelMedium.f(), labelSmall = labelSmall.f(),
    )
}

/**
 * Only these roles are set; every other role keeps the darkColorScheme default.
 */
private val StockScheme = darkColorScheme(
    primary = Color(0xFF22D3EE),
    onPrimary = Color(0xFF00262E),
    secondary = Color(0xFFA78BFA),
    background = Color(0xFF10131A),
    onBackground = Color(0xFFE6E9EF),
    surface = Color(0xFF161A23),
    onSurface = Color(0xFFE6E9EF),
    surfaceVariant = Color(0xFF222836),
    onSurfaceVariant = Color(0xFF9AA3B2),
    outline = Color(0xFF3A4150),
)

/** The stock scheme with the theme's colors over it; a light theme background starts from the light scheme. */
private fun themedScheme(s: ThemeSpec): ColorScheme {
    // An empty spec returns the stock scheme as it is, so nothing below runs for an unthemed app.
    if (s.isEmpty) return StockScheme
    // A background with luminance above one half, such as white, starts from the light scheme, so
    // roles the theme leaves unset are light-scheme ones.
    val base = if (isLightBackground(s)) lightColorScheme() else StockScheme
    val text = s.text.toColor()
    return base.copy(
        primary = s.primary.toColor() ?: base.primary,
        onPrimary = s.onPrimary.toColor() ?: base.onPrimary,
        background = s.background.toColor() ?: base.background,
        onBackground = text ?: base.onBackground,
        surface = s.surface.toColor() ?: base.surface,
        onSurface = text ?: base.onSurface,
        surfaceVariant = s.surfaceVariant.toColor() ?: base.surfaceVariant,
        onSurfaceVariant = s.textMuted.toColor() ?: base.onSurfaceVariant,
        outline = s.outline.toColor() ?: base.outline,
    )
}

/**
 * An empty spec gets the stock palette, whose theme roles and styles are all null. Otherwise each
 * stock color is replaced by the nearest theme color: focus falls back to primary, bar falls back
 * to surface, and onMenuMuted is onMenu at 70% of its alpha (1.0 becomes 0.7).
 */
private fun themedColors(s: ThemeSpec, scheme: ColorScheme, density: Float): PluviaColors {
    val stock = stockColors()
    if (s.isEmpty) return stock
    val focus = s.focus.toColor() ?: s.primary.toColor() ?: stock.focus
    val onMenu = s.onMenu.toColor()
    val accentBrush = s.accentGradient?.cssGradientBrush(density)
    val toggle = s.toggle.toColor()
    return PluviaColors(
        textMuted = s.textMuted.toColor() ?: stock.textMuted,
        borderDefault = s.outline.toColor() ?: stock.borderDefault,
        surfaceElevated = s.surfaceVariant.toColor() ?: stock.surfaceElevated,
        surfacePanel = s.surface.toColor() ?: stock.surfacePanel,
        accentCyan = stock.accentCyan,
        accentPurple = stock.accentPurple,
        accentPink = stock.accentPink,
        accentSuccess = stock.accentSuccess,
        accentWarning = stock.accentWarning,
        accentDanger = stock.accentDanger,
        focus = focus,
        focusAlt = s.accentGradient?.colors?.getOrNull(1).toColor() ?: stock.focusAlt,
        bar = s.bar.toColor() ?: s.surface.toColor() ?: stock.bar,
        card = s.card.toColor(),
        onCard = s.text.toColor(),
        button = s.button.toColor(),
        onButton = s.onButton.toColor(),
        toggle = toggle,
        menu = s.menu.toColor(),
        onMenu = onMenu,
        onMenuMuted = onMenu?.copy(alpha = onMenu.alpha * 0.7f),
        accentBrush = accentBrush,
        styles = ThemedStyles(
            header = barStyle(s.header, s, scheme, focus),
            footer = barStyle(s.footer, s, scheme, focus),
            focus = focusStyle(s, focus, density),
            switch = switchStyle(s, scheme, toggle, density),
        ),
    )
}

/**
 * A bar counts as themed only when the spec has a non-empty one; an absent bar still gets colors
 * from the spec's bar color and blur. A border exists only for a width above zero, and heightScale
 * is clamped, so 3 becomes 2.
 */
private fun barStyle(bar: ThemeBar?, s: ThemeSpec, scheme: ColorScheme, focus: Color): ThemedBarStyle {
    val b = bar ?: ThemeBar()
    return ThemedBarStyle(
        themed = bar != null && !bar.isEmpty,
        color = b.color.toColor() ?: s.bar.toColor() ?: Color.Transparent,
        fill = b.fill,
        border = b.borderDp?.takeIf { it > 0f }?.let { BorderStroke(it.dp, b.borderColor.toColor() ?: focus) },
        glowColor = b.glowColor.toColor(),
        glow = (b.glowDp ?: 0f).coerceAtLeast(0f).dp,
        blur = (b.blurDp ?: s.blurDp ?: 0f).coerceAtLeast(0f).dp,
        contentColor = b.textColor.toColor() ?: scheme.onSurface,
        heightScale = b.heightScale?.coerceIn(0.5f, 2f) ?: 1f,
    )
}

/**
 * An unset ring width gives 4dp and a negative one gives 0dp. A zero or unset glow gives no glow,
 * and an empty fill counts as no fill.
 */
private fun focusStyle(s: ThemeSpec, focus: Color, density: Float): ThemedFocusStyle {
    val f = s.focusStyle
    val ring = f?.ringColor.toColor()
    return ThemedFocusStyle(
        ringWidth = (f?.ringDp ?: 4f).coerceAtLeast(0f).dp,
        ringColor = ring ?: focus,
        ringColorAlt = ring ?: s.accentGradient?.colors?.getOrNull(1).toColor() ?: focus,
        // An authored ring color is a static ring; otherwise the ring keeps the rotating sweep.
        sweep = ring == null,
        glow = s.focusGlowDp?.takeIf { it > 0f }?.dp,
        fill = f?.fill?.takeIf { !it.isEmpty },
        onFill = f?.onFill.toColor(),
        underline = f?.underline?.cssGradientBrush(density),
        underlineHeight = (f?.underlineDp ?: 2f).coerceAtLeast(0f).dp,
        blink = f?.blink == true,
    )
}

/**
 * Returns null when the theme sets neither a toggle color nor any track or thumb color.
 */
private fun switchStyle(s: ThemeSpec, scheme: ColorScheme, toggle: Color?, density: Float): ThemedSwitchStyle? {
    val c = s.controls
    if (toggle == null && c?.toggleOn == null && c?.toggleOff == null && c?.thumbOn == null && c?.thumbOff == null) return null
    val onFill = c?.toggleOn?.let { themeFillBrush(it, density) }
    // A gradient track still needs one flat color, because the default checked thumb is chosen for
    // contrast against it.
    val onColor = toggle ?: c?.toggleOn?.flatColor.toColor() ?: scheme.primary
    return ThemedSwitchStyle(
        trackOn = onFill ?: SolidColor(onColor),
        trackOff = c?.toggleOff.toColor() ?: scheme.surfaceVariant,
        thumbOn = c?.thumbOn.toColor() ?: onSwitchTrack(onColor, scheme),
        thumbOff = c?.thumbOff.toColor() ?: scheme.outline,
    )
}

/** The component styles with no theme active. */
internal val unthemedStyles: ThemedStyles
    /**
     * Built again on each read from the current scheme and palette, matching the stock ring width,
     * underline height and sweeping focus colors.
     */
    @Composable get() {
        val scheme = MaterialTheme.colorScheme
        val colors = LocalPluviaColors.current
        val bar = ThemedBarStyle(
            themed = false,
            color = Color.Transparent,
            fill = null,
            border = null,
            glowColor = null,
            glow = 0.dp,
            blur = 0.dp,
            contentColor = scheme.onSurface,
            heightScale = 1f,
        )
        // Header and footer share one untinted, unbordered bar style.
        return ThemedStyles(
            header = bar,
            footer = bar,
            focus = ThemedFocusStyle(
                ringWidth = 4.dp,
                ringColor = colors.focus,
                ringColorAlt = colors.focusAlt,
                sweep = true,
                glow = null,
                fill = null,
                onFill = null,
                underline = null,
                underlineHeight = 2.dp,
                blink = false,
            ),
            switch = null,
        )
    }

/**
 * One-entry cache for the theme font's [FontFamily].
 */
private object ThemeFontCache {
    /**
     * key and family are always written together under the lock, so a reader never sees one family
     * paired with another file's key.
     */
    private var key: String? = null
    private var family: FontFamily? = null

    /**
     * A null result means the key differs; a matching key can still hold a null family from a font
     * that failed to load.
     */
    @Synchronized
    fun get(key: String): FontFamily? =
        if (this.key == key) family else null

    /**
     * Returns the cached family when the cached key belongs to the file at
     * [path], whatever the modification time and length recorded in it.
     */
    @Synchronized
    fun peek(path: String): FontFamily? {
        // Matching on the path plus its colon separator keeps one path from matching another that
        // only begins with it.
        val k = key
        return if (k != null && k.startsWith("$path:")) family else null
    }

    /**
     * Replaces the single entry, so loading a second font drops the first.
     */
    @Synchronized
    fun put(key: String, family: FontFamily?) {
        this.key = key
        this.family = family
    }

    /** (absolutePath, mtime, length): a replaced file re-reads, an unchanged one never. */
    fun cacheKey(file: File): String =
        "${file.absolutePath}:${file.lastModified()}:${file.length()}"
}
