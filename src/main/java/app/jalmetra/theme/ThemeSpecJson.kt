/*
 * Converts a ThemeSpec to and from a kotlinx JsonObject, writing colors as #AARRGGBB strings and
 * leaving out anything null. encode walks the spec top-down into insertion-ordered maps. Flat
 * fields go through putColor/putFloat/putBool, and nested groups go through the obj/ObjBuilder
 * pair, so a group whose fields are all null drops out of the output. decode reads the same keys
 * back through the lenient str/int/float/bool/rawBool accessors, clamps several ranges, and
 * discards most groups, and finally the whole spec, when they come out isEmpty. Blob references
 * (font, background image, hero image, tile frames) cross in either direction only when the files
 * flag is true.
 */
package app.jalmetra.theme

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * JSON ⇄ [ThemeSpec]. Colors travel as `#AARRGGBB` hex strings (readable and hand-editable);
 * every field is optional and unknown keys are ignored, so a theme file only writes what it styles.
 *
 * Parsing is lenient: a malformed value is dropped (the field reads as null) rather than
 * rejecting the whole theme.
 */
object ThemeSpecJson {

    /**
     * Encode a spec. The blob refs ([ThemeSpec.fontFile] / [ThemeSpec.backgroundImage], the layout's
     * hero image and tile frames) are written only when [files] is set; otherwise a `hasFont` /
     * `hasBackgroundImage` flag marks that the spec uses them.
     */
    fun encode(s: ThemeSpec, files: Boolean = false): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>().apply {
        // Keys appear in the output in the order they are put here, because the backing map is a
        // LinkedHashMap; putColor writes nothing for a null color, so an unset field leaves no key
        // rather than a JSON null.
        putColor(this, "background", s.background)
        putColor(this, "surface", s.surface)
        putColor(this, "surfaceVariant", s.surfaceVariant)
        putColor(this, "primary", s.primary)
        putColor(this, "onPrimary", s.onPrimary)
        putColor(this, "text", s.text)
        putColor(this, "textMuted", s.textMuted)
        putColor(this, "outline", s.outline)
        putColor(this, "focus", s.focus)
        putColor(this, "bar", s.bar)
        putFloat(this, "cornerRadiusDp", s.cornerRadiusDp)
        // These flags are written whether or not files is set, so a filename-free export still
        // shows that a font or image exists; decode never reads either flag back.
        if (s.fontFile != null) put("hasFont", JsonPrimitive(true))
        if (s.backgroundImage != null) put("hasBackgroundImage", JsonPrimitive(true))
        // With files=false the actual filenames stay out of the output, and decode with
        // files=false likewise ignores them even if present.
        if (files) {
            s.fontFile?.let { put("fontFile", JsonPrimitive(it)) }
            s.backgroundImage?.let { put("backgroundImage", JsonPrimitive(it)) }
        }
        // gradientJson never returns null, so any non-null gradient is written, even one with an
        // empty stop list.
        s.backgroundGradient?.let { put("backgroundGradient", gradientJson(it)) }
        putFloat(this, "panelOpacity", s.panelOpacity)
        putFloat(this, "blurDp", s.blurDp)
        putColor(this, "card", s.card)
        putColor(this, "button", s.button)
        putColor(this, "onButton", s.onButton)
        putColor(this, "toggle", s.toggle)
        putColor(this, "menu", s.menu)
        putColor(this, "onMenu", s.onMenu)
        s.accentGradient?.let { put("accentGradient", gradientJson(it)) }
        putFloat(this, "focusGlowDp", s.focusGlowDp)
        // An isEmpty layout writes no "layout" key at all, and decode applies the same isEmpty
        // test, so an empty layout round-trips to null.
        s.layout?.takeIf { !it.isEmpty }?.let { l ->
            put("layout", JsonObject(LinkedHashMap<String, JsonElement>().apply {
                putFloat(this, "cardScale", l.cardScale)
                l.libraryLayout?.let { put("libraryLayout", JsonPrimitive(it)) }
                l.titleAlign?.let { put("titleAlign", JsonPrimitive(it)) }
                putFloat(this, "titleStrokeDp", l.titleStrokeDp)
                putColor(this, "titleStrokeColor", l.titleStrokeColor)
                putBool(this, "hideBadges", l.hideBadges)
                putBool(this, "hideFooterHints", l.hideFooterHints)
                putFloat(this, "heroScale", l.heroScale)
                putFloat(this, "cardTiltDeg", l.cardTiltDeg)
                putFloat(this, "cardCornerRadiusDp", l.cardCornerRadiusDp)
                putFloat(this, "iconCornerRadiusDp", l.iconCornerRadiusDp)
                putFloat(this, "titleStrokeBlurDp", l.titleStrokeBlurDp)
                putFloat(this, "subtitleStrokeDp", l.subtitleStrokeDp)
                putColor(this, "subtitleStrokeColor", l.subtitleStrokeColor)
                putFloat(this, "subtitleStrokeBlurDp", l.subtitleStrokeBlurDp)
                putBool(this, "shelfWideFirst", l.shelfWideFirst)
                putBool(this, "footerGlyphInvert", l.footerGlyphInvert)
                putFloat(this, "shelfRowAnchor", l.shelfRowAnchor)
                putFloat(this, "shelfRowOffsetPx", l.shelfRowOffsetPx)
                putFloat(this, "shelfTitleOffsetPx", l.shelfTitleOffsetPx)
                putBool(this, "shelfHideTitle", l.shelfHideTitle)
                putBool(this, "shelfHideSubtitle", l.shelfHideSubtitle)
                putFloat(this, "cardTiltAfterDeg", l.cardTiltAfterDeg)
                putFloat(this, "cardTurnDeg", l.cardTurnDeg)
                putFloat(this, "cardTurnAfterDeg", l.cardTurnAfterDeg)
                putFloat(this, "cardTurnPerspectiveDp", l.cardTurnPerspectiveDp)
                putBool(this, "cardFocusedFlat", l.cardFocusedFlat)
                // Tile frames reference blobs, so like fontFile they are written only with [files].
                if (files) {
                    // The array is written only when at least one frame is present; an empty or
                    // null list leaves the key out.
                    l.tileFrames?.mapNotNull { frameJson(it) }?.takeIf { it.isNotEmpty() }
                        ?.let { put("tileFrames", JsonArray(it)) }
                    l.tileFrameWide?.let { f -> frameJson(f)?.let { put("tileFrameWide", it) } }
                }
                // Unlike the putFloat fields, the four reflection values are written
                // unconditionally; decode needs only opacity and falls back to blurDp 0, fadeStop
                // 1 and gapDp 0 for the rest.
                l.coverReflection?.let { r ->
                    put("coverReflection", JsonObject(LinkedHashMap<String, JsonElement>().apply {
                        put("opacity", JsonPrimitive(r.opacity))
                        put("blurDp", JsonPrimitive(r.blurDp))
                        put("fadeStop", JsonPrimitive(r.fadeStop))
                        put("gapDp", JsonPrimitive(r.gapDp))
                        r.focusedOpacity?.let { put("focusedOpacity", JsonPrimitive(it)) }
                    }))
                }
                putFloat(this, "cardRestBrightness", l.cardRestBrightness)
                putFloat(this, "cardRestSaturation", l.cardRestSaturation)
                putFloat(this, "cardFocusedScale", l.cardFocusedScale)
                // gridColumns is written as a bare JSON number, which the int accessor in decode
                // accepts; a quoted number would read back as null there.
                l.gridColumns?.let { put("gridColumns", JsonPrimitive(it)) }
                putFloat(this, "gridTileAspect", l.gridTileAspect)
                putFloat(this, "uninstalledSaturation", l.uninstalledSaturation)
                putFloat(this, "uninstalledOpacity", l.uninstalledOpacity)
                putBool(this, "hideTabCounts", l.hideTabCounts)
                // heroImage is a blob filename like fontFile, so it is gated by files through
                // putFileString rather than written directly.
                putFileString(this, files, "heroImage", l.heroImage)
                putBool(this, "heroImageTile", l.heroImageTile)
                putFloat(this, "heroImageScale", l.heroImageScale)
                putFloat(this, "heroHeightFraction", l.heroHeightFraction)
                putFloat(this, "cardFocusPop", l.cardFocusPop)
                putFloat(this, "cardFocusPopWide", l.cardFocusPopWide)
            }))
        }
        // barJson returns null when every bar field is null, so a present but empty header or
        // footer writes no key.
        s.header?.let { b -> barJson(b)?.let { put("header", it) } }
        s.footer?.let { b -> barJson(b)?.let { put("footer", it) } }
        // obj returns null when the block wrote nothing, and the trailing let then skips the key;
        // for example, textRoles with all four values null leaves "textRoles" out entirely.
        s.textRoles?.let { t -> obj {
            col("heading", t.heading); col("subtitle", t.subtitle); col("glowColor", t.glowColor)
            dp("glowDp", t.glowDp)
        }?.let { put("textRoles", it) } }
        s.controls?.let { c -> obj {
            // ObjBuilder.put drops a null value, and fillJson itself returns null for a fill with
            // no layers and no color, so an empty toggleOn fill adds no key either.
            put("toggleOn", c.toggleOn?.let(::fillJson)); col("toggleOff", c.toggleOff)
            col("thumbOn", c.thumbOn); col("thumbOff", c.thumbOff)
            col("sliderTrack", c.sliderTrack); col("sliderThumb", c.sliderThumb)
            put("buttonFill", c.buttonFill?.let(::fillJson))
            put("buttonFocusFill", c.buttonFocusFill?.let(::fillJson))
            col("onButtonFocus", c.onButtonFocus); col("buttonUnderlineColor", c.buttonUnderlineColor)
            dp("buttonUnderlineDp", c.buttonUnderlineDp)
            col("tabFill", c.tabFill); col("onTab", c.onTab)
        }?.let { put("controls", it) } }
        s.focusStyle?.let { f -> obj {
            dp("ringDp", f.ringDp); col("ringColor", f.ringColor)
            put("fill", f.fill?.let(::fillJson)); col("onFill", f.onFill)
            put("underline", f.underline?.let(::gradientJson)); dp("underlineDp", f.underlineDp)
            // blink is written as a JSON boolean; decode reads it with rawBool, which also takes a
            // quoted "true"/"false".
            put("blink", f.blink?.let { JsonPrimitive(it) })
        }?.let { put("focusStyle", it) } }
        s.menuStyle?.let { mn -> obj {
            dp("cornerRadiusDp", mn.cornerRadiusDp); put("fill", mn.fill?.let(::fillJson))
            dp("opacity", mn.opacity); dp("blurDp", mn.blurDp)
            col("borderColor", mn.borderColor); dp("borderDp", mn.borderDp); dp("glowDp", mn.glowDp)
            col("focusFill", mn.focusFill); col("onFocus", mn.onFocus)
        }?.let { put("menuStyle", it) } }
        // panelFill is a bare fill rather than an obj group, so its omission when empty comes from
        // fillJson returning null.
        s.panelFill?.let { f -> fillJson(f)?.let { put("panelFill", it) } }
        s.typography?.let { t -> obj {
            dp("scale", t.scale); dp("titleScale", t.titleScale); dp("footerScale", t.footerScale)
            put("headingWeight", t.headingWeight?.let { JsonPrimitive(it) })
            put("selectedWeight", t.selectedWeight?.let { JsonPrimitive(it) })
            dp("letterSpacingEm", t.letterSpacingEm)
            put("headingUppercase", t.headingUppercase?.let { JsonPrimitive(it) })
            put("tabUppercase", t.tabUppercase?.let { JsonPrimitive(it) })
            put("footerUppercase", t.footerUppercase?.let { JsonPrimitive(it) })
            put("allUppercase", t.allUppercase?.let { JsonPrimitive(it) })
        }?.let { put("typography", it) } }
        s.hero?.let { h -> obj {
            dp("opacity", h.opacity); dp("blurDp", h.blurDp); dp("saturation", h.saturation)
            dp("overlay", h.overlay); dp("fadeBottom", h.fadeBottom)
        }?.let { put("hero", it) } }
        s.motion?.let { m -> obj {
            dp("fillSlideSec", m.fillSlideSec); dp("panelSlideSec", m.panelSlideSec)
            dp("underlineSlideSec", m.underlineSlideSec)
        }?.let { put("motion", it) } }
    })

    /** Omit a float that is NaN/±∞, which JSON can't represent. */
    private fun putFloat(into: MutableMap<String, JsonElement>, k: String, v: Float?) {
        // For example, cornerRadiusDp = Float.NaN writes no key, and decode then reads
        // cornerRadiusDp as null.
        if (v != null && v.isFinite()) into[k] = JsonPrimitive(v)
    }

    /**
     * A false value is still written, so only null is distinguishable from absent.
     */
    private fun putBool(into: MutableMap<String, JsonElement>, k: String, v: Boolean?) {
        if (v != null) into[k] = JsonPrimitive(v)
    }

    /** Writes a blob filename only when [include] is set. */
    private fun putFileString(into: MutableMap<String, JsonElement>, include: Boolean, k: String, v: String?) {
        // Shared by every blob filename inside the layout group except tile frames, which are
        // gated inline instead.
        if (include && v != null) into[k] = JsonPrimitive(v)
    }
    private fun putColor(into: MutableMap<String, JsonElement>, k: String, v: Int?) {
        // Colors pass through argbHex, e.g. 0xFF112233.toInt() becomes "#FF112233"; a negative Int
        // prints as its unsigned 8-digit form, not with a minus sign.
        if (v != null) into[k] = JsonPrimitive(argbHex(v))
    }

    /** Builds an object with [ObjBuilder], returning null when nothing was written so an all-null group omits its key. */
    private inline fun obj(block: ObjBuilder.() -> Unit): JsonObject? {
        // Being inline, the block runs in place against a fresh builder; a builder whose map
        // stayed empty yields null, so callers can chain ?.let to put the group.
        val m = ObjBuilder().apply(block).m
        return if (m.isEmpty()) null else JsonObject(m)
    }

    /**
     * A scratch map with null-skipping writers: put for nested JSON, col for ARGB colors via
     * argbHex, and dp for floats via putFloat, so non-finite values are dropped here too.
     */
    private class ObjBuilder {
        val m = LinkedHashMap<String, JsonElement>()
        fun put(k: String, v: JsonElement?) { if (v != null) m[k] = v }
        fun col(k: String, v: Int?) { if (v != null) m[k] = JsonPrimitive(argbHex(v)) }
        fun dp(k: String, v: Float?) = putFloat(m, k, v)
    }

    /**
     * Written keys mirror the fields parseBar reads, so a bar round-trips; heightScale is written
     * as-is and only clamped on decode.
     */
    private fun barJson(b: ThemeBar): JsonObject? = obj {
        col("color", b.color); put("fill", b.fill?.let(::fillJson)); col("borderColor", b.borderColor)
        dp("borderDp", b.borderDp); col("glowColor", b.glowColor); dp("glowDp", b.glowDp)
        dp("blurDp", b.blurDp); col("textColor", b.textColor); dp("heightScale", b.heightScale)
    }

    /**
     * Layers go out as an array of gradient objects, and only when there is at least one; a fill
     * with no layers and no color makes obj return null.
     */
    private fun fillJson(f: ThemeFill): JsonObject? = obj {
        if (f.layers.isNotEmpty()) put("layers", JsonArray(f.layers.map { gradientJson(it) }))
        col("color", f.color)
    }

    /**
     * Layers that fail parseGradient are skipped by mapNotNull rather than rejecting the fill; if
     * nothing survives and color is absent or malformed, the fill reads as null.
     */
    private fun parseFill(e: JsonElement?): ThemeFill? {
        val o = e as? JsonObject ?: return null
        val layers = (o["layers"] as? JsonArray)?.mapNotNull { parseGradient(it) }.orEmpty()
        val f = ThemeFill(layers, parseArgb(o.str("color")))
        return f.takeIf { !it.isEmpty }
    }

    /**
     * Anything that is not a JSON object, including null, yields null before any field is read.
     */
    private fun parseBar(e: JsonElement?): ThemeBar? {
        val o = e as? JsonObject ?: return null
        val b = ThemeBar(
            color = parseArgb(o.str("color")), fill = parseFill(o["fill"]),
            borderColor = parseArgb(o.str("borderColor")), borderDp = o.float("borderDp"),
            glowColor = parseArgb(o.str("glowColor")), glowDp = o.float("glowDp"),
            blurDp = o.float("blurDp"), textColor = parseArgb(o.str("textColor")),
            // A non-positive scale is dropped; the rest is clamped to 0.25–2.
            heightScale = o.float("heightScale")?.takeIf { it > 0f }?.coerceIn(0.25f, 2f),
        )
        // Returning null for an all-null bar matches barJson omitting it, so empty bars don't
        // round-trip into empty objects.
        return b.takeIf { !it.isEmpty }
    }

    /**
     * @param files when true, read the blob refs (`fontFile`, `backgroundImage`, the layout's
     * `heroImage` and tile frames) from the JSON; otherwise they are left null.
     * Returns null when the document holds nothing themeable.
     */
    fun decode(o: JsonObject, files: Boolean = false): ThemeSpec? {
        // A non-object "layout" value such as a string or array is treated as absent.
        val layoutObj = o["layout"] as? JsonObject
        // Every field reads null when missing or wrong-typed, thanks to the lenient accessors. Of
        // the top-level scalars, only panelOpacity is range-checked (clamped to 0–1). Filename
        // fields are read only when files is true, so with files=false a document that carries
        // "fontFile" still decodes with fontFile null. Nested groups are built first and then
        // dropped via takeIf when isEmpty, so an object like "hero": {} decodes as hero = null
        // rather than an empty group.
        val s = ThemeSpec(
            background = decodeColor(o, "background"),
            surface = decodeColor(o, "surface"),
            surfaceVariant = decodeColor(o, "surfaceVariant"),
            primary = decodeColor(o, "primary"),
            onPrimary = decodeColor(o, "onPrimary"),
            text = decodeColor(o, "text"),
            textMuted = decodeColor(o, "textMuted"),
            outline = decodeColor(o, "outline"),
            focus = decodeColor(o, "focus"),
            bar = decodeColor(o, "bar"),
            cornerRadiusDp = decodeFloat(o, "cornerRadiusDp"),
            fontFile = if (files) o.str("fontFile") else null,
            backgroundImage = if (files) o.str("backgroundImage") else null,
            backgroundGradient = parseGradient(o["backgroundGradient"]),
            panelOpacity = decodeFloat(o, "panelOpacity")?.coerceIn(0f, 1f),
            blurDp = decodeFloat(o, "blurDp"),
            card = decodeColor(o, "card"),
            button = decodeColor(o, "button"),
            onButton = decodeColor(o, "onButton"),
            toggle = decodeColor(o, "toggle"),
            menu = decodeColor(o, "menu"),
            onMenu = decodeColor(o, "onMenu"),
            accentGradient = parseGradient(o["accentGradient"]),
            focusGlowDp = decodeFloat(o, "focusGlowDp"),
            layout = layoutObj?.let { l -> ThemeLayout(
                cardScale = l.float("cardScale"),
                libraryLayout = l.str("libraryLayout"),
                titleAlign = l.str("titleAlign"),
                titleStrokeDp = l.float("titleStrokeDp"),
                titleStrokeColor = parseArgb(l.str("titleStrokeColor")),
                hideBadges = l.rawBool("hideBadges"),
                hideFooterHints = l.rawBool("hideFooterHints"),
                heroScale = l.float("heroScale"),
                cardTiltDeg = l.float("cardTiltDeg"),
                cardCornerRadiusDp = l.float("cardCornerRadiusDp"),
                iconCornerRadiusDp = l.float("iconCornerRadiusDp"),
                titleStrokeBlurDp = l.float("titleStrokeBlurDp"),
                subtitleStrokeDp = l.float("subtitleStrokeDp"),
                subtitleStrokeColor = parseArgb(l.str("subtitleStrokeColor")),
                subtitleStrokeBlurDp = l.float("subtitleStrokeBlurDp"),
                shelfWideFirst = l.rawBool("shelfWideFirst"),
                footerGlyphInvert = l.rawBool("footerGlyphInvert"),
                shelfRowAnchor = l.float("shelfRowAnchor"),
                shelfRowOffsetPx = l.float("shelfRowOffsetPx"),
                shelfTitleOffsetPx = l.float("shelfTitleOffsetPx"),
                shelfHideTitle = l.rawBool("shelfHideTitle"),
                shelfHideSubtitle = l.rawBool("shelfHideSubtitle"),
                cardTiltAfterDeg = l.float("cardTiltAfterDeg"),
                cardTurnDeg = l.float("cardTurnDeg"),
                cardTurnAfterDeg = l.float("cardTurnAfterDeg"),
                cardTurnPerspectiveDp = l.float("cardTurnPerspectiveDp"),
                cardFocusedFlat = l.rawBool("cardFocusedFlat"),
                tileFrames = (l["tileFrames"] as? JsonArray)?.takeIf { files }
                    ?.mapNotNull { parseFrame(it) }?.takeIf { it.isNotEmpty() },
                tileFrameWide = l["tileFrameWide"]?.takeIf { files }?.let { parseFrame(it) },
                coverReflection = (l["coverReflection"] as? JsonObject)?.let { r ->
                    r.float("opacity")?.let {
                        // The reflection exists only if "opacity" is a finite number; for example,
                        // {"opacity":0.4} builds ThemeReflection(0.4, null, 0, 1, 0), where
                        // focusedOpacity stays null and blur, fade stop and gap take their
                        // defaults.
                        ThemeReflection(it, r.float("focusedOpacity"),
                            r.float("blurDp") ?: 0f, r.float("fadeStop") ?: 1f, r.float("gapDp") ?: 0f)
                    }
                },
                cardRestBrightness = l.float("cardRestBrightness"),
                cardRestSaturation = l.float("cardRestSaturation"),
                cardFocusedScale = l.float("cardFocusedScale"),
                gridColumns = l.int("gridColumns"),
                gridTileAspect = l.float("gridTileAspect"),
                uninstalledSaturation = l.float("uninstalledSaturation"),
                uninstalledOpacity = l.float("uninstalledOpacity"),
                hideTabCounts = l.rawBool("hideTabCounts"),
                heroImage = if (files) l.str("heroImage") else null,
                heroImageTile = l.rawBool("heroImageTile"),
                heroImageScale = l.float("heroImageScale"),
                heroHeightFraction = l.float("heroHeightFraction"),
                cardFocusPop = l.float("cardFocusPop"),
                cardFocusPopWide = l.float("cardFocusPopWide"),
            ) }?.takeIf { !it.isEmpty },
            header = parseBar(o["header"]),
            footer = parseBar(o["footer"]),
            textRoles = (o["textRoles"] as? JsonObject)?.let { t ->
                ThemeTextRoles(parseArgb(t.str("heading")), parseArgb(t.str("subtitle")),
                    parseArgb(t.str("glowColor")), t.float("glowDp"))
            }?.takeIf { !it.isEmpty },
            controls = (o["controls"] as? JsonObject)?.let { k ->
                ThemeControls(
                    parseFill(k["toggleOn"]), parseArgb(k.str("toggleOff")),
                    parseArgb(k.str("thumbOn")), parseArgb(k.str("thumbOff")),
                    parseArgb(k.str("sliderTrack")), parseArgb(k.str("sliderThumb")),
                    parseFill(k["buttonFill"]), parseFill(k["buttonFocusFill"]),
                    parseArgb(k.str("onButtonFocus")), parseArgb(k.str("buttonUnderlineColor")),
                    k.float("buttonUnderlineDp"), parseArgb(k.str("tabFill")), parseArgb(k.str("onTab")))
            }?.takeIf { !it.isEmpty },
            focusStyle = (o["focusStyle"] as? JsonObject)?.let { f ->
                ThemeFocus(f.float("ringDp"), parseArgb(f.str("ringColor")), parseFill(f["fill"]),
                    parseArgb(f.str("onFill")), parseGradient(f["underline"]), f.float("underlineDp"), f.rawBool("blink"))
            }?.takeIf { !it.isEmpty },
            menuStyle = (o["menuStyle"] as? JsonObject)?.let { mn ->
                ThemeMenu(mn.float("cornerRadiusDp"), parseFill(mn["fill"]),
                    mn.float("opacity")?.coerceIn(0f, 1f), mn.float("blurDp"), parseArgb(mn.str("borderColor")),
                    mn.float("borderDp"), mn.float("glowDp"), parseArgb(mn.str("focusFill")), parseArgb(mn.str("onFocus")))
            }?.takeIf { !it.isEmpty },
            panelFill = parseFill(o["panelFill"]),
            typography = (o["typography"] as? JsonObject)?.let { t ->
                ThemeTypography(
                    // Non-positive scales are dropped; the rest is clamped to 0.8–1.3.
                    scale = t.float("scale")?.takeIf { it > 0f }?.coerceIn(0.8f, 1.3f),
                    titleScale = t.float("titleScale")?.takeIf { it > 0f }?.coerceIn(0.8f, 1.3f),
                    footerScale = t.float("footerScale")?.takeIf { it > 0f }?.coerceIn(0.8f, 1.3f),
                    headingWeight = t.int("headingWeight")?.let { ThemeTypography.weight(it) },
                    selectedWeight = t.int("selectedWeight")?.let { ThemeTypography.weight(it) },
                    letterSpacingEm = t.float("letterSpacingEm")?.coerceIn(-0.1f, 0.3f),
                    headingUppercase = t.bool("headingUppercase"),
                    tabUppercase = t.bool("tabUppercase"),
                    footerUppercase = t.bool("footerUppercase"),
                    allUppercase = t.bool("allUppercase"),
                )
            }?.takeIf { !it.isEmpty },
            hero = (o["hero"] as? JsonObject)?.let { h ->
                ThemeHero(
                    opacity = h.float("opacity")?.coerceIn(0f, 1f),
                    blurDp = h.float("blurDp")?.coerceAtLeast(0f),
                    saturation = h.float("saturation")?.coerceIn(0f, 1f),
                    overlay = h.float("overlay")?.coerceIn(0f, 1.5f),
                    fadeBottom = h.float("fadeBottom")?.coerceIn(0f, 1f),
                )
            }?.takeIf { !it.isEmpty },
            motion = (o["motion"] as? JsonObject)?.let { k ->
                ThemeMotion(
                    fillSlideSec = decodeSeconds(k, "fillSlideSec"),
                    panelSlideSec = decodeSeconds(k, "panelSlideSec"),
                    underlineSlideSec = decodeSeconds(k, "underlineSlideSec"),
                )
            }?.takeIf { !it.isEmpty },
        )
        // A document with no recognized or valid key, such as {} or one where every value is
        // malformed, returns null here instead of an empty spec.
        return s.takeIf { !it.isEmpty }
    }

    /** A slide duration in seconds: absent stays null, anything ≤ 0 becomes 0, the rest is clamped to 0.5–60. */
    private fun decodeSeconds(k: JsonObject, key: String): Float? =
        k.float(key)?.let { if (it <= 0f) 0f else it.coerceIn(0.5f, 60f) }

    /**
     * Wrong-typed or malformed values, e.g. a number or "#12345", both read as null through
     * parseArgb.
     */
    private fun decodeColor(o: JsonObject, key: String): Int? = parseArgb(o.str(key))
    /**
     * This adds nothing beyond the float accessor: a quoted number or a non-finite value reads as
     * null, and there is no range check.
     */
    private fun decodeFloat(o: JsonObject, key: String): Float? = o.float(key)

    /**
     * The key is "angle" while the field is angleDeg; parseGradient reads the same "angle" key and
     * defaults it to 180 when absent.
     */
    private fun gradientJson(g: ThemeGradient): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>().apply {
        put("angle", JsonPrimitive(g.angleDeg))
        put("colors", JsonArray(g.colors.map { JsonPrimitive(argbHex(it)) }))
        put("stops", JsonArray(g.stops.map { JsonPrimitive(it) }))
        g.radial?.let { r -> put("radial", JsonObject(LinkedHashMap<String, JsonElement>().apply {
            put("circle", JsonPrimitive(r.circle))
            put("centerX", JsonPrimitive(r.centerX))
            put("centerY", JsonPrimitive(r.centerY))
            put("offsetXDp", JsonPrimitive(r.offsetXDp))
            put("offsetYDp", JsonPrimitive(r.offsetYDp))
            put("extent", JsonPrimitive(r.extent))
            r.radiusXDp?.let { put("radiusXDp", JsonPrimitive(it)) }
            r.radiusYDp?.let { put("radiusYDp", JsonPrimitive(it)) }
        })) }
    })

    /**
     * Missing fields default to a centered ellipse: circle false, center 0.5/0.5, no offsets. An
     * extent not listed in ThemeRadial.EXTENTS falls back to "farthest-corner". Only the radii
     * stay null when absent.
     */
    private fun parseRadial(e: JsonElement?): ThemeRadial? {
        val o = e as? JsonObject ?: return null
        return ThemeRadial(
            circle = o.rawBool("circle") ?: false,
            centerX = o.float("centerX") ?: 0.5f,
            centerY = o.float("centerY") ?: 0.5f,
            offsetXDp = o.float("offsetXDp") ?: 0f,
            offsetYDp = o.float("offsetYDp") ?: 0f,
            extent = o.str("extent")?.takeIf { it in ThemeRadial.EXTENTS } ?: "farthest-corner",
            radiusXDp = o.float("radiusXDp"),
            radiusYDp = o.float("radiusYDp"),
        )
    }

    /**
     * The mask key is written only when set; insets are written even when they equal the decode
     * defaults.
     */
    private fun frameJson(f: ThemeTileFrame): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>().apply {
        put("image", JsonPrimitive(f.image))
        put("insetLeft", JsonPrimitive(f.insetLeft))
        put("insetTop", JsonPrimitive(f.insetTop))
        put("insetWidth", JsonPrimitive(f.insetWidth))
        put("insetHeight", JsonPrimitive(f.insetHeight))
        f.mask?.let { put("mask", JsonPrimitive(it)) }
    })

    /**
     * image is required: the return null inside the argument list aborts the whole frame when
     * "image" is missing or not a string. Missing insets default to 0, 0, 1, 1.
     */
    private fun parseFrame(e: JsonElement?): ThemeTileFrame? {
        val o = e as? JsonObject ?: return null
        return ThemeTileFrame(
            image = o.str("image") ?: return null,
            mask = o.str("mask"),
            insetLeft = o.float("insetLeft") ?: 0f, insetTop = o.float("insetTop") ?: 0f,
            insetWidth = o.float("insetWidth") ?: 1f, insetHeight = o.float("insetHeight") ?: 1f,
        )
    }

    /**
     * A single unparseable color rejects the whole gradient, because return null inside the inline
     * map exits parseGradient itself. Stops are filtered by mapNotNull and clamped to 0–1. With no
     * isString check, a quoted "0.5" is still accepted as a stop. For example, 3 colors with stops
     * [0, "x", 1] leave 2 stops, and the mismatch empties the list.
     */
    private fun parseGradient(e: JsonElement?): ThemeGradient? {
        val o = e as? JsonObject ?: return null
        val angle = o.float("angle") ?: 180f
        val arr = o["colors"] as? JsonArray ?: return null
        val colors = arr.map { parseArgb((it as? JsonPrimitive)?.contentOrNull) ?: return null }
        if (colors.isEmpty()) return null
        val stops = (o["stops"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.toFloat()?.coerceIn(0f, 1f) }
            ?: emptyList()
        return ThemeGradient(
            angle, colors,
            stops = if (stops.size == colors.size) stops else emptyList(), // ignore a mismatched stop list
            radial = parseRadial(o["radial"]),
        )
    }

    /** Formats as `#AARRGGBB`. */
    fun argbHex(argb: Int): String = "#%08X".format(argb)

    /** Parse `#RRGGBB` / `#AARRGGBB` (with or without `#`) → ARGB, else null. */
    fun parseArgb(s: String?): Int? {
        // Surrounding whitespace and one leading # are stripped first; a null input returns null.
        val hex = s?.trim()?.removePrefix("#") ?: return null
        return when (hex.length) {
            // Six digits get an opaque alpha ORed in, e.g. "112233" becomes 0xFF112233.
            6 -> 0xFF000000L or (hex.toLongOrNull(16) ?: return null)
            // Eight digits carry their own alpha; parsing as a Long keeps values like "80FFFFFF"
            // from overflowing Int before toInt keeps the low 32 bits.
            8 -> (hex.toLongOrNull(16) ?: return null).toInt()
            else -> null
        }?.toInt()
    }

    // ── lenient field accessors ──────────────────────────────────────────── a wrong-typed field
    // (e.g. `"cardScale": "big"`) reads as null rather than throwing, so one bad value can't reject
    // a theme that's otherwise valuable.
    private fun JsonObject.str(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * Only unquoted whole numbers parse; for example, 3 reads as 3, while 3.0, 3.5 and "3" all
     * read as null.
     */
    private fun JsonObject.int(key: String): Int? =
        (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.contentOrNull?.toIntOrNull()
    /** Tri-state: a quoted/unparseable value reads as null, NOT false. */
    private fun JsonObject.bool(key: String): Boolean? =
        (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
    /** Unlike [bool], a quoted `"true"` / `"false"` is accepted too; anything else reads as null. */
    private fun JsonObject.rawBool(key: String): Boolean? =
        (get(key) as? JsonPrimitive)?.booleanOrNull
    /**
     * A quoted "1.2" reads as null, and so do true and a number that overflows to infinity, so no
     * NaN or ∞ ever reaches the spec.
     */
    private fun JsonObject.float(key: String): Float? =
        (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.toFloat()?.takeIf { it.isFinite() }
}
