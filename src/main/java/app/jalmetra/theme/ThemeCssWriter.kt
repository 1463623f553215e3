package app.jalmetra.theme

import java.math.BigDecimal
import java.util.Locale

/**
 * Writes a [ThemeSpec] as a `:root { ... }` block of `--gn-*` custom properties.
 * Only the fields the spec declares are written.
 *
 * It takes a [urlOf] resolver that turns a bundled asset filename into the URL placed
 * in a CSS `url(...)`, so the host handles images and fonts; when it returns null (the
 * default) the image/font variable is left out and only the colors/geometry are carried.
 */
object ThemeCssWriter {

    fun write(spec: ThemeSpec, urlOf: (String) -> String? = { null }): String {
        // Insertion order is kept, so variables are written in the order these steps run. A
        // repeated key keeps its first position but takes the later value.
        val v = LinkedHashMap<String, String>()
        spec.background?.let { v["--gn-background"] = Rgba.fromArgb(it).toHex() }
        spec.surface?.let { v["--gn-surface"] = Rgba.fromArgb(it).toHex() }
        spec.surfaceVariant?.let { v["--gn-surface-variant"] = Rgba.fromArgb(it).toHex() }
        spec.primary?.let { v["--gn-primary"] = Rgba.fromArgb(it).toHex() }
        spec.onPrimary?.let { v["--gn-on-primary"] = Rgba.fromArgb(it).toHex() }
        spec.text?.let { v["--gn-text"] = Rgba.fromArgb(it).toHex() }
        spec.textMuted?.let { v["--gn-text-muted"] = Rgba.fromArgb(it).toHex() }
        spec.outline?.let { v["--gn-outline"] = Rgba.fromArgb(it).toHex() }
        spec.focus?.let { v["--gn-focus"] = Rgba.fromArgb(it).toHex() }
        spec.bar?.let { v["--gn-bar"] = Rgba.fromArgb(it).toHex() }
        // num gives null for NaN or Infinity, which drops the variable. Otherwise it goes through
        // Float.toString, so 0.1f becomes "0.1" rather than its binary expansion. Stripping zeros
        // and plain output turn 100f into "100", not "100.0" or "1E+2".
        spec.cornerRadiusDp?.let { num(it)?.let { n -> v["--gn-corner-radius"] = "${n}px" } }
        spec.fontFile?.let { urlOf(it)?.let { u -> v["--gn-font"] = "url(\"${u.escapeUrl()}\")" } }
        spec.backgroundImage?.let { urlOf(it)?.let { u -> v["--gn-background-image"] = "url(\"${u.escapeUrl()}\")" } }
        spec.backgroundGradient?.let { g -> gradient(g)?.let { v["--gn-background-gradient"] = it } }
        spec.panelOpacity?.let { num(it)?.let { n -> v["--gn-panel-opacity"] = n } }
        spec.blurDp?.let { num(it)?.let { n -> v["--gn-blur"] = "${n}px" } }
        spec.card?.let { v["--gn-card"] = Rgba.fromArgb(it).toHex() }
        spec.button?.let { v["--gn-button"] = Rgba.fromArgb(it).toHex() }
        spec.onButton?.let { v["--gn-on-button"] = Rgba.fromArgb(it).toHex() }
        spec.toggle?.let { v["--gn-toggle"] = Rgba.fromArgb(it).toHex() }
        spec.menu?.let { v["--gn-menu"] = Rgba.fromArgb(it).toHex() }
        spec.onMenu?.let { v["--gn-on-menu"] = Rgba.fromArgb(it).toHex() }
        spec.accentGradient?.let { g -> gradient(g)?.let { v["--gn-accent-gradient"] = it } }
        spec.focusGlowDp?.let { num(it)?.let { n -> v["--gn-focus-glow"] = "${n}px" } }
        spec.layout?.let { l ->
            l.cardScale?.let { num(it)?.let { n -> v["--gn-card-scale"] = n } }
            l.libraryLayout?.let { v["--gn-library-layout"] = it }
            l.titleAlign?.let { v["--gn-title-align"] = it }
            stroke(l.titleStrokeDp, l.titleStrokeColor, l.titleStrokeBlurDp)
                ?.let { v["--gn-title-stroke"] = it }
            // An explicit false is written as "0". Only a null flag leaves the variable out.
            l.hideBadges?.let { v["--gn-hide-badges"] = if (it) "1" else "0" }
            l.hideFooterHints?.let { v["--gn-hide-footer-hints"] = if (it) "1" else "0" }
            l.heroScale?.let { num(it)?.let { n -> v["--gn-hero-scale"] = n } }
            l.cardTiltDeg?.let { num(it)?.let { n -> v["--gn-card-tilt"] = "${n}deg" } }
            l.cardCornerRadiusDp?.let { num(it)?.let { n -> v["--gn-card-corner-radius"] = "${n}px" } }
            l.iconCornerRadiusDp?.let { num(it)?.let { n -> v["--gn-icon-corner-radius"] = "${n}px" } }
            // Subtitle stroke uses the same shorthand as the title stroke, so reuse the
            // helper and emit under the second variable.
            stroke(l.subtitleStrokeDp, l.subtitleStrokeColor, l.subtitleStrokeBlurDp)
                ?.let { v["--gn-subtitle-stroke"] = it }
            l.shelfWideFirst?.let { v["--gn-shelf-wide-first"] = if (it) "1" else "0" }
            l.footerGlyphInvert?.let { v["--gn-footer-glyph-invert"] = if (it) "1" else "0" }
            l.shelfRowAnchor?.let { num(it)?.let { n -> v["--gn-shelf-row-anchor"] = n } }
            l.shelfRowOffsetPx?.let { num(it)?.let { n -> v["--gn-shelf-row-offset"] = "${n}px" } }
            l.shelfTitleOffsetPx?.let { num(it)?.let { n -> v["--gn-shelf-title-offset"] = "${n}px" } }
            l.shelfHideTitle?.let { v["--gn-shelf-hide-title"] = if (it) "1" else "0" }
            l.shelfHideSubtitle?.let { v["--gn-shelf-hide-subtitle"] = if (it) "1" else "0" }
            l.cardTiltAfterDeg?.let { num(it)?.let { n -> v["--gn-card-tilt-after"] = "${n}deg" } }
            l.cardTurnDeg?.let { num(it)?.let { n -> v["--gn-card-turn"] = "${n}deg" } }
            l.cardTurnAfterDeg?.let { num(it)?.let { n -> v["--gn-card-turn-after"] = "${n}deg" } }
            l.cardTurnPerspectiveDp?.let { num(it)?.let { n -> v["--gn-card-turn-perspective"] = "${n}px" } }
            l.cardFocusedFlat?.let { v["--gn-card-focused-flat"] = if (it) "1" else "0" }
            l.cardRestBrightness?.let { n -> num(n)?.let { v["--gn-card-rest-brightness"] = it } }
            l.cardRestSaturation?.let { n -> num(n)?.let { v["--gn-card-rest-saturation"] = it } }
            l.cardFocusedScale?.let { n -> num(n)?.let { v["--gn-card-focused-scale"] = it } }
            l.cardFocusPop?.let { n -> num(n)?.let { v["--gn-card-focus-pop"] = it } }
            l.cardFocusPopWide?.let { n -> num(n)?.let { v["--gn-card-focus-pop-wide"] = it } }
            // The square frame is the first of `tileFrames`; the wide one has its own field.
            // Each prefix gets the optional `-mask` / `-inset-*` suffix vars.
            val square = l.tileFrames?.firstOrNull()
            // An absent or empty tileFrames list gives null here, which writes no square frame.
            writeFrame(v, urlOf, "--gn-tile-frame", square)
            writeFrame(v, urlOf, "--gn-tile-frame-wide", l.tileFrameWide)
            l.coverReflection?.let { r ->
                r.opacity?.let { n -> num(n)?.let { v["--gn-cover-reflection"] = it } }
                r.focusedOpacity?.let { n -> num(n)?.let { v["--gn-cover-reflection-focused"] = it } }
                r.blurDp?.let { n -> num(n)?.let { v["--gn-cover-reflection-blur"] = "${it}px" } }
                r.fadeStop?.let { n -> num(n)?.let { v["--gn-cover-reflection-fade"] = it } }
                r.gapDp?.let { n -> num(n)?.let { v["--gn-cover-reflection-gap"] = "${it}px" } }
            }
            l.gridColumns?.let { v["--gn-grid-columns"] = it.toString() }
            l.gridTileAspect?.let { n -> num(n)?.let { v["--gn-grid-tile-aspect"] = it } }
            l.uninstalledSaturation?.let { n -> num(n)?.let { v["--gn-uninstalled-saturation"] = it } }
            l.uninstalledOpacity?.let { n -> num(n)?.let { v["--gn-uninstalled-opacity"] = it } }
            l.hideTabCounts?.let { v["--gn-hide-tab-counts"] = if (it) "1" else "0" }
            l.heroImage?.let { f -> urlOf(f)?.let { v["--gn-hero-image"] = "url(\"${it.escapeUrl()}\")" } }
            l.heroImageTile?.let { v["--gn-hero-image-tile"] = if (it) "1" else "0" }
            l.heroImageScale?.let { n -> num(n)?.let { v["--gn-hero-image-scale"] = it } }
            l.heroHeightFraction?.let { n -> num(n)?.let { v["--gn-hero-height"] = it } }
        }
        // Header and footer bars share one set of suffixed variables: color, fill,
        // border, glow, blur, text color and height scale.
        for ((prefix, bb) in listOf("--gn-header" to spec.header, "--gn-footer" to spec.footer)) {
            // A null bar writes none of its suffixed variables.
            if (bb == null) continue
            bb.color?.let { v[prefix] = Rgba.fromArgb(it).toHex() }
            bb.fill?.let { f -> fillCss(f)?.let { v["$prefix-fill"] = it } }
            bb.borderDp?.let { nb -> num(nb)?.let { n ->
                val c = bb.borderColor?.let { Rgba.fromArgb(it).toHex() }.orEmpty()
                // With no border color only the width is written, e.g. "2px". With one it is "2px
                // <hex>".
                v["$prefix-border"] = if (c.isEmpty()) "${n}px" else "${n}px $c"
            } }
            bb.glowDp?.let { ng -> num(ng)?.let { n ->
                val c = bb.glowColor?.let { Rgba.fromArgb(it).toHex() }.orEmpty()
                v["$prefix-glow"] = if (c.isEmpty()) "${n}px" else "${n}px $c"
            } }
            bb.blurDp?.let { nb -> num(nb)?.let { v["$prefix-blur"] = "${it}px" } }
            bb.textColor?.let { v["$prefix-text"] = Rgba.fromArgb(it).toHex() }
            bb.heightScale?.let { ns -> num(ns)?.let { v["$prefix-height"] = it } }
        }
        // Themed text: heading + subtitle colors, plus an optional glow via --gn-text-glow.
        spec.textRoles?.let { tr ->
            tr.heading?.let { v["--gn-heading"] = Rgba.fromArgb(it).toHex() }
            tr.subtitle?.let { v["--gn-subtitle"] = Rgba.fromArgb(it).toHex() }
            tr.glowDp?.let { ng -> num(ng)?.let { n ->
                val c = tr.glowColor?.let { Rgba.fromArgb(it).toHex() }.orEmpty()
                v["--gn-text-glow"] = if (c.isEmpty()) "${n}px" else "${n}px $c"
            } }
        }
        // Control overrides: full fills for toggle-on / buttons, plus plain-color tints.
        spec.controls?.let { c ->
            c.toggleOn?.let { f -> fillCss(f)?.let { v["--gn-toggle-on"] = it } }
            c.toggleOff?.let { v["--gn-toggle-off"] = Rgba.fromArgb(it).toHex() }
            c.thumbOn?.let { v["--gn-thumb-on"] = Rgba.fromArgb(it).toHex() }
            c.thumbOff?.let { v["--gn-thumb-off"] = Rgba.fromArgb(it).toHex() }
            c.sliderTrack?.let { v["--gn-slider-track"] = Rgba.fromArgb(it).toHex() }
            c.sliderThumb?.let { v["--gn-slider-thumb"] = Rgba.fromArgb(it).toHex() }
            c.buttonFill?.let { f -> fillCss(f)?.let { v["--gn-button-fill"] = it } }
            c.buttonFocusFill?.let { f -> fillCss(f)?.let { v["--gn-button-focus"] = it } }
            c.onButtonFocus?.let { v["--gn-on-button-focus"] = Rgba.fromArgb(it).toHex() }
            val nbu = c.buttonUnderlineDp
            // Same width-then-optional-color form as the bar borders. A non-finite width drops the
            // variable even when a color is set.
            if (nbu != null) num(nbu)?.let { n ->
                val col = c.buttonUnderlineColor?.let { Rgba.fromArgb(it).toHex() }.orEmpty()
                v["--gn-button-underline"] = if (col.isEmpty()) "${n}px" else "${n}px $col"
            }
            c.tabFill?.let { v["--gn-tab"] = Rgba.fromArgb(it).toHex() }
            c.onTab?.let { v["--gn-on-tab"] = Rgba.fromArgb(it).toHex() }
        }
        // Focus treatment: ring / fill / underline / blink.
        spec.focusStyle?.let { f ->
            num(f.ringDp)?.let { n -> v["--gn-focus-ring"] = "${n}px" }
            f.ringColor?.let { v["--gn-focus-ring-color"] = Rgba.fromArgb(it).toHex() }
            f.fill?.let { fl -> fillCss(fl)?.let { v["--gn-focus-fill"] = it } }
            f.onFill?.let { v["--gn-on-focus-fill"] = Rgba.fromArgb(it).toHex() }
            f.underline?.let { u -> gradient(u)?.let { v["--gn-focus-underline"] = it } }
            num(f.underlineDp)?.let { n -> v["--gn-focus-underline-height"] = "${n}px" }
            f.blink?.let { v["--gn-focus-blink"] = if (it) "1" else "0" }
        }
        // Menu shape / depth: radius, fill, opacity, blur, border, glow, and the
        // focused-row repaint.
        spec.menuStyle?.let { m ->
            num(m.cornerRadiusDp)?.let { n -> v["--gn-menu-radius"] = "${n}px" }
            m.fill?.let { f -> fillCss(f)?.let { v["--gn-menu-fill"] = it } }
            num(m.opacity)?.let { n -> v["--gn-menu-opacity"] = n }
            num(m.blurDp)?.let { n -> v["--gn-menu-blur"] = "${n}px" }
            num(m.borderDp)?.let { nb ->
                val c = m.borderColor?.let { Rgba.fromArgb(it).toHex() }.orEmpty()
                v["--gn-menu-border"] = if (c.isEmpty()) "${nb}px" else "${nb}px $c"
            }
            num(m.glowDp)?.let { n -> v["--gn-menu-glow"] = "${n}px" }
            m.focusFill?.let { v["--gn-menu-focus"] = Rgba.fromArgb(it).toHex() }
            m.onFocus?.let { v["--gn-on-menu-focus"] = Rgba.fromArgb(it).toHex() }
        }
        // Panel body fill, in its own variable.
        spec.panelFill?.let { f -> fillCss(f)?.let { v["--gn-panel-fill"] = it } }
        // Typography / labels: size scales, weights, tracking, per-area case.
        spec.typography?.let { t ->
            num(t.scale)?.let { v["--gn-text-size"] = it }
            num(t.titleScale)?.let { v["--gn-title-size"] = it }
            num(t.footerScale)?.let { v["--gn-footer-text-size"] = it }
            t.headingWeight?.let { v["--gn-heading-weight"] = it.toString() }
            t.selectedWeight?.let { v["--gn-selected-weight"] = it.toString() }
            num(t.letterSpacingEm)?.let { v["--gn-letter-spacing"] = "${it}em" }
            t.headingUppercase?.let { v["--gn-heading-case"] = if (it) "uppercase" else "none" }
            t.tabUppercase?.let { v["--gn-tab-case"] = if (it) "uppercase" else "none" }
            t.footerUppercase?.let { v["--gn-footer-case"] = if (it) "uppercase" else "none" }
            t.allUppercase?.let { v["--gn-text-case"] = if (it) "uppercase" else "none" }
        }
        // Cover-hero treatment: opacity, blur, saturation, overlay and bottom fade.
        spec.hero?.let { h ->
            num(h.opacity)?.let { v["--gn-hero-opacity"] = it }
            num(h.blurDp)?.let { v["--gn-hero-blur"] = "${it}px" }
            num(h.saturation)?.let { v["--gn-hero-saturation"] = it }
            num(h.overlay)?.let { v["--gn-hero-overlay"] = it }
            num(h.fadeBottom)?.let { v["--gn-hero-fade"] = it }
        }
        // Transition timings: one var per slide, emitted as seconds. Only declared
        // timings are written.
        spec.motion?.let { m ->
            num(m.fillSlideSec)?.let { v["--gn-fill-slide"] = "${it}s" }
            num(m.panelSlideSec)?.let { v["--gn-panel-slide"] = "${it}s" }
            num(m.underlineSlideSec)?.let { v["--gn-focus-underline-slide"] = "${it}s" }
        }
        // One "  name: value;" line per entry. An empty spec still yields ":root {\n}\n".
        return buildString {
            append(":root {\n")
            for ((k, value) in v) append("  $k: $value;\n")
            append("}\n")
        }
    }

    /** Escape the characters that would break out of a double-quoted CSS `url("…")`. */
    private fun String.escapeUrl(): String =
        replace("\\", "/").replace("\"", "%22")

    /**
     * Emit one tile-frame slot plus its optional companions: the `-mask` sibling and
     * the four `-inset-*` values. Each is only written when set; a slot with no
     * resolvable image emits nothing.
     */
    private fun writeFrame(
        v: LinkedHashMap<String, String>,
        urlOf: (String) -> String?,
        prefix: String,
        f: ThemeTileFrame?,
    ) {
        f ?: return
        // An unresolvable image leaves the prefix unset, and the check below relies on that. This
        // prefix is written nowhere else before this call.
        f.image?.let { urlOf(it)?.let { u -> v[prefix] = "url(\"${u.escapeUrl()}\")" } }
        // A mask or inset without its image writes nothing, even when the mask itself resolves.
        if (!v.containsKey(prefix)) return // the mask/insets only matter alongside the image
        f.mask?.let { urlOf(it)?.let { u -> v["$prefix-mask"] = "url(\"${u.escapeUrl()}\")" } }
        f.insetLeft?.let { num(it)?.let { n -> v["$prefix-inset-left"] = n } }
        f.insetTop?.let { num(it)?.let { n -> v["$prefix-inset-top"] = n } }
        f.insetWidth?.let { num(it)?.let { n -> v["$prefix-inset-width"] = n } }
        f.insetHeight?.let { num(it)?.let { n -> v["$prefix-inset-height"] = n } }
    }

    /** A stroke as `<width>px [<color>] [<blur>px]`. Null when the width is unset or
     * not finite, so a width-less stroke is omitted. */
    private fun stroke(w: Float?, argb: Int?, blur: Float?): String? {
        val n = num(w) ?: return null
        // A missing color gives "<width>px" or "<width>px <blur>px". A non-finite blur is left
        // out, not failed.
        val c = argb?.let { Rgba.fromArgb(it).toHex() }.orEmpty()
        val b = num(blur)?.let { " ${it}px" }.orEmpty()
        // Example: width 2, a color, blur 1.5 gives "2px <hex> 1.5px".
        return if (c.isEmpty()) "${n}px$b" else "${n}px $c$b"
    }

    /**
     * A [ThemeFill] as a CSS `background` value: its gradient layers joined by commas,
     * with the flat `color` last. Null when the fill declares no paintable parts.
     */
    private fun fillCss(f: ThemeFill): String? {
        // Layers that gradient() can't write are skipped, so the remaining layers still form a
        // fill.
        val parts = buildList {
            for (l in f.layers) gradient(l)?.let(::add)
            // The flat color goes last because CSS allows a background color only in the final
            // layer.
            f.color?.let { add(Rgba.fromArgb(it).toHex()) }
        }
        // An empty list returns null so no variable is written with an empty value.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    /** A gradient as a CSS `linear-gradient` / `radial-gradient` value; null when it can't be written. */
    private fun gradient(g: ThemeGradient): String? {
        if (g.colors.isEmpty()) return null
        // Stops are used only when there is exactly one per color. Otherwise plain colors are
        // listed and CSS spaces them evenly.
        val withStops = g.stops.size == g.colors.size
        val stops = g.colors.mapIndexed { i, c ->
            val color = Rgba.fromArgb(c).toHex()
            // Example: stops [0, 0.5] give "<hex> 0%, <hex> 50%".
            if (withStops) "$color ${percent(g.stops[i])}%" else color
        }.joinToString(", ")
        val radial = g.radial
        if (radial != null) {
            // Radial prelude: the shape keyword, then explicit radii or a non-default
            // extent keyword. circle/ellipse is always emitted.
            val size = mutableListOf<String>()
            size += if (radial.circle) "circle" else "ellipse"
            // The `return null` inside let leaves gradient() itself, so a non-finite radius drops
            // the whole gradient.
            val rx = radial.radiusXDp?.let { num(it) ?: return null }
            // A circle takes one radius, so radiusYDp is ignored for it.
            val ry = if (radial.circle) null else radial.radiusYDp?.let { num(it) ?: return null }
            when {
                // Explicit radii win over extent. If radiusX is unset, radiusY is ignored even
                // when it is set.
                rx != null -> { size += "${rx}px"; if (ry != null) size += "${ry}px" }
                // farthest-corner is the CSS default extent, so it is left out. Any other extent
                // string is written as is.
                radial.extent != "farthest-corner" -> size += radial.extent
            }
            // Without offsets the center is a plain % position; otherwise each axis is
            // written relative to an edge by [edge].
            val pos =
                if (radial.offsetXDp == 0f && radial.offsetYDp == 0f) {
                    "${position(radial.centerX) ?: return null}% " +
                        "${position(radial.centerY) ?: return null}%"
                } else {
                    // Each axis is written edge-relative on its own. An axis with zero offset
                    // still gets a "left 50%"-style form, so both halves of the pair match.
                    val ax = edge(radial.centerX, radial.offsetXDp, "left", "right") ?: return null
                    val ay = edge(radial.centerY, radial.offsetYDp, "top", "bottom") ?: return null
                    "$ax $ay"
                }
            // Example: circle, radiusX 40, centered gives "radial-gradient(circle 40px at 50% 50%,
            // <stops>)".
            return "radial-gradient(${size.joinToString(" ")} at $pos, $stops)"
        }
        // A non-finite angle drops the linear gradient entirely rather than falling back to a
        // default angle.
        val angle = num(g.angleDeg) ?: return null
        return "linear-gradient(${angle}deg, $stops)"
    }

    /**
     * One axis of a radial center: a % position when there is no offset, a px offset
     * from the near edge at fraction 0, the negated offset from the far edge at fraction
     * 1, and a % position otherwise. Null for values with no CSS form.
     */
    private fun edge(fraction: Float, offset: Float, near: String, far: String): String? {
        return when {
            // The offset is checked first, so a zero offset always gives a percent, whatever the
            // fraction.
            offset == 0f -> position(fraction)?.let { "$near $it%" }
            fraction == 0f -> num(offset)?.let { "$near ${it}px" }
            // At the far edge the offset is negated. An offset of -12 gives "right 12px".
            fraction == 1f -> num(-offset)?.let { "$far ${it}px" }
            else -> position(fraction)?.let { "$near $it%" }
        }
    }

    /**
     * An axis fraction as a shortest-round-tripping percent *string* (e.g. "33",
     * "33.04"): the smallest precision whose q/100 re-reads as the same float.
     * Null for NaN/Infinity.
     */
    private fun position(fraction: Float): String? {
        // NaN or Infinity would never equal its re-read value, so they are rejected up front.
        if (fraction.isNaN() || fraction.isInfinite()) return null
        for (precision in 0..9) {
            // Locale.ROOT keeps '.' as the separator. A locale comma would fail toFloat below and
            // is not valid CSS.
            val formatted = "%.${precision}f".format(Locale.ROOT, fraction.toDouble() * 100.0)
            // Example: 0.125 gives "13" at precision 0, which re-reads as 0.13 and does not match.
            // Precision 1 gives "12.5", which matches.
            if ((formatted.toFloat() / 100f) == fraction) {
                return BigDecimal(formatted).stripTrailingZeros().toPlainString()
            }
        }
        // This is reached only when no precision up to 9 round-trips. BigDecimal(Double) then
        // writes the double's full decimal expansion.
        return BigDecimal(fraction.toDouble() * 100.0).toPlainString()
    }

    /** A finite float as a trailing-zero-stripped plain decimal; null for null, NaN or
     * Infinity, which have no valid CSS decimal. */
    fun num(v: Float?): String? =
        if (v == null || v.isNaN() || v.isInfinite()) null
        else BigDecimal(v.toString()).stripTrailingZeros().toPlainString()

    /**
     * A gradient stop, clamped to 0..1, as the shortest percent string whose q/100
     * (clamped the same way) re-reads as the same float.
     */
    private fun percent(stop: Float): String {
        // Out-of-range stops are clamped first. -0.2 gives "0" and 1.5 gives "100".
        val target = stop.coerceIn(0f, 1f)
        for (precision in 0..9) {
            val formatted = "%.${precision}f".format(Locale.ROOT, target.toDouble() * 100.0)
            // The re-read is clamped too, so a rounded value just past 0 or 1 still counts as a
            // match for a clamped target.
            if ((formatted.toFloat() / 100f).coerceIn(0f, 1f) == target) {
                return BigDecimal(formatted).stripTrailingZeros().toPlainString()
            }
        }
        return BigDecimal(target.toDouble() * 100.0).toPlainString()
    }
}
