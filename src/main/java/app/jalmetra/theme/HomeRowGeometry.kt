package app.jalmetra.theme

import java.math.BigDecimal
import kotlin.math.abs

/**
 * The placement of the Recently-Played hero row, computed straight from the layout-affecting CSS declarations of its
 * parts. The row is evaluated at several viewport heights; a layout the reader cannot evaluate falls back to [STOCK].
 */
object HomeRowGeometry {
    /** The hero-row elements whose declarations feed the placement. */
    enum class Part { SECTION, CONTAINER, INNER, HEADER, CAROUSEL, MEDIA, LABEL_WRAPPER, LABEL }

    /** The stylesheet class name of each part. */
    val PART_CLASSES: Map<String, Part> = mapOf(
        "gamepadhome_RecentSection" to Part.SECTION,
        "gamepadhomerecentgames_RecentGamesContainer" to Part.CONTAINER,
        "gamepadhomerecentgames_RecentGamesInnerContainer" to Part.INNER,
        "gamepadhomerecentgames_RecentGamesHeader" to Part.HEADER,
        "basicgamecarousel_BasicGameCarousel" to Part.CAROUSEL,
        "basicgamecarousel_BasicGameCarouselItemMediaContainer" to Part.MEDIA,
        "basicgamecarousel_CarouselGameLabelWrapper" to Part.LABEL_WRAPPER,
        "basicgamecarousel_CarouselGameLabel" to Part.LABEL,
    )

    /** One declaration: a value string and its `!important` flag. */
    data class Decl(val value: String, val important: Boolean)

    /** The layout-relevant facts the placement is computed from. */
    data class Placement(
        /** How far the row moves with the viewport height: 1 anchors bottom, 0 anchors top. */
        val anchor: Double,
        /** Residual added to the anchored position, in css px. */
        val offsetPx: Double,
        /** The accumulated scale of the chain's transforms. */
        val scale: Double,
        /** The title's offset from the cover in css px when the stylesheet relocates it, or null when it keeps its place. */
        val titleOffsetPx: Double?,
        /** True when the stylesheet hides the game title outright (`display: none` on the label wrapper or label). */
        val titleHidden: Boolean,
        /** True when the probed row tops are collinear, so [anchor] was read from them. */
        val linear: Boolean,
    ) {
        /** The row's top at [viewportH]. */
        fun rowTop(viewportH: Double = 533.3333333333334): Double =
            anchor * (viewportH - HEADER_PX - FOOTER_PX - scale * COVER_H) + HEADER_PX + offsetPx
    }

    /**
     * Measures [decls] — one inner map per part — at each probe height. When Steam's own layout cannot be
     * evaluated, the placement falls back to [STOCK].
     */
    fun place(decls: Map<Part, Map<String, Decl>>): Placement {
        // An empty map is the stock layout itself, so it has nothing to fall back to. While
        // STOCK's own initializer runs this call, STOCK is not yet assigned, so it must not be
        // read here.
        val stock = if (decls.isEmpty()) null else STOCK
        // Each probe height is evaluated on its own. Any throw becomes null, and runCatching also
        // catches parse errors, not only Unevaluable.
        val rows = PROBE_HEIGHTS.map { h -> runCatching { Eval(decls, h).row() }.getOrNull() }
        val base = rows[0] ?: return stock ?: error("Steam's own layout must evaluate")
        // A title that cannot be evaluated leaves titleOffsetPx null and titleHidden false; the
        // row placement stays valid.
        val titleAtBase = runCatching { Eval(decls, 533.3333333333334).title(base.scale) }.getOrNull()
        val rowHeight = base.scale * COVER_H
        val tops = rows.map { it?.top }
        var anchor = 0.0
        var linear = false
        // The anchor is read only when the probes are collinear and its slope lies inside [0, 1].
        if (tops.all { it != null }) {
            val probeSpan = PROBE_HEIGHTS[1] - PROBE_HEIGHTS[0]
            val d1 = tops[1]!! - tops[0]!!
            val d2 = tops[2]!! - tops[1]!!
            val anchorSlope = d1 / probeSpan
            // The probes are 100 px apart. A bottom-anchored row moves 100 px per step (slope 1),
            // and a top-anchored one does not move (slope 0). The two deltas must agree within
            // 0.01 px. A slope just outside [0, 1] by EPS is clamped.
            if (abs(d2 - d1) < LINEAR_TOLERANCE && anchorSlope > -EPS && anchorSlope < 1.0 + EPS) {
                anchor = anchorSlope.coerceIn(0.0, 1.0)
                linear = true
            }
        }
        val columnHeight = 533.3333333333334 - HEADER_PX - FOOTER_PX
        // This residual makes rowTop(533.33…) reproduce base.top exactly. For example, with anchor
        // 1, scale 1 and base.top 300: column 453.33 − row 199.5 leaves 253.83, so offset = 300 −
        // 40 − 253.83 = 6.17. When the probes are not linear, anchor stays 0 and rowTop is the
        // constant base.top.
        val offset = base.top - HEADER_PX - (columnHeight - rowHeight) * anchor
        return Placement(
            anchor = anchor,
            offsetPx = offset,
            scale = base.scale,
            titleOffsetPx = titleAtBase?.second,
            titleHidden = titleAtBase?.first ?: false,
            linear = linear,
        )
    }

    /**
     * Every unevaluable construct throws this. It is caught only by the runCatching calls in
     * place.
     */
    private fun fail(): Nothing = throw Unevaluable()

    private class Unevaluable : RuntimeException()

    /** An element transform along the layout axis: a scale about the element's centre plus a translation. */
    private class Affine(val slope: Double, val intercept: Double)

    private class Row(val top: Double, val scale: Double)

    private class Eval(val d: Map<Part, Map<String, Decl>>, val vh: Double) {
        /** The declaration [part] publishes for [property], if any. */
        fun decl(part: Part, property: String): Decl? = d[part]?.get(property)

        /** The declared word for a property, trimmed and lowercased, or null when absent. */
        fun word(part: Part, property: String): String? =
            decl(part, property)?.value?.trim()?.lowercase()

        /** Resolves a length word: a percentage of [inner], or a px length with vh rewritten to px. */
        fun length(word: String, inner: Double?): Double = when {
            // Percentages need a reference height. For example, "50%" of 200 gives 100, and with
            // no reference the word fails.
            word.endsWith("%") ->
                word.dropLast(1).trim().toDoubleOrNull()?.let {
                    (inner ?: fail()) * it / 100
                } ?: fail()

            else -> CssValues.lengthPx(
                VH_RE.replace(word) {
                    // BigDecimal keeps the number in plain digits, never exponent notation. For
                    // example, "10vh" at 533.33 becomes about 53.33px. The lookbehind stops a
                    // match from starting inside a word or after a dot.
                    BigDecimal(it.groupValues[1].toDouble() * vh / 100).toPlainString() + "px"
                },
            ) ?: fail()
        }

        /** A declared length property's px value, or its stock px when the stylesheet leaves it alone. */
        fun px(part: Part, property: String, stock: Double, inner: Double? = null): Double =
            word(part, property)?.let { length(it, inner) } ?: stock

        /** A declared margin's px value, null when it is `auto`. */
        fun margin(part: Part, property: String, stock: Double = 0.0): Double? {
            // An absent margin takes the stock value. Null means `auto`. Callers turn it into 0,
            // except for INNER, where null drives auto-margin placement.
            val w = word(part, property) ?: return stock
            if (w == "auto") return null
            return length(w, null)
        }

        /** A positioned element's declared offset, px, or null when absent or `auto`. */
        fun offset(part: Part, property: String, inner: Double? = null): Double? {
            val w = word(part, property) ?: return null
            if (w == "auto") return null
            return length(w, inner)
        }

        // An absent position takes the stock value. A value outside the five keywords fails.
        fun position(part: Part, stock: String): String = when (val w = word(part, "position") ?: return stock) {
            "static", "sticky", "relative", "fixed", "absolute" -> w
            else -> fail()
        }

        /** The relative box's offset from its static position: top overrides bottom. */
        fun relative(part: Part): Double = offset(part, "top") ?: offset(part, "bottom")?.let { -it } ?: 0.0

        // Only transforms whose vertical geometry can be stated are modelled: `none`, translate3d(x, y, 0), translateX,
        // translateY, translate and a positive scale, about a centred origin. Anything else is unevaluable.
        fun transform(part: Part, ownHeight: Double): Affine {
            val w = word(part, "transform") ?: return Affine(1.0, 0.0)
            if (w == "none") return Affine(1.0, 0.0)
            val origin = word(part, "transform-origin")
            if (origin != null && origin !in CENTER_ORIGINS) fail()
            var slope = 1.0
            var residual = 0.0
            // CSS applies the rightmost function to a point first, so the list is walked in
            // reverse. For example, "scale(2) translateY(10px)" gives residual 2·10 = 20 and slope
            // 2, while "translateY(10px) scale(2)" gives residual 10 and slope 2.
            for ((name, args) in CssValues.functions(w).asReversed()) {
                val (s, r) = when (name) {
                    "translate3d" -> {
                        val y = length(args.getOrNull(1) ?: fail(), ownHeight)
                        if (length(args.getOrNull(2) ?: fail(), null) != 0.0) fail()
                        1.0 to y
                    }
                    "translatex" -> 1.0 to 0.0
                    "translatey" -> 1.0 to length(args.singleOrNull() ?: fail(), ownHeight)
                    "scale" ->
                        (CssValues.transformScale("scale(${args.joinToString(", ")})")?.takeIf { it > 0.0 }
                            ?: fail()) to 0.0
                    "translate" -> 1.0 to (args.getOrNull(1)?.let { length(it, ownHeight) } ?: 0.0)
                    else -> fail()
                }
                // This composes the new step after the ones already folded in: s·(slope·m +
                // residual) + r.
                residual = s * residual + r
                slope *= s
            }
            return Affine(slope, residual)
        }

        /** Fails on any of [properties] that is declared with a value other than its identity. */
        fun unsupported(part: Part, vararg properties: String) {
            for (property in properties) {
                val w = word(part, property) ?: continue
                val identity = when (property) {
                    "transform", "translate" -> w == "none"
                    "scale" -> w == "none"
                    "zoom" -> w == "1" || w == "100%" || w == "normal"
                    else -> false
                }
                // Any other property in the list counts as identity never, so declaring it at all
                // fails.
                if (!identity) fail()
            }
        }

        fun flex(part: Part): Boolean = word(part, "display").let { it == "flex" || it == "inline-flex" }

        fun row(): Row {
            // INNER and CAROUSEL omit "transform" here because row() models their transforms
            // below. On SECTION, CONTAINER and MEDIA, any non-identity transform fails.
            for (part in listOf(Part.SECTION, Part.CONTAINER)) unsupported(part, "transform", "translate", "scale", "zoom")
            unsupported(Part.INNER, "translate", "scale", "zoom")
            unsupported(Part.CAROUSEL, "translate", "scale", "zoom")
            unsupported(Part.MEDIA, "transform", "translate", "scale", "zoom")
            // SECTION — the flow root; anything positioned out of flow is unevaluable.
            val sectionPosition = position(Part.SECTION, "static")
            if (sectionPosition != "static" && sectionPosition != "relative") fail()
            val sectionTop = (margin(Part.SECTION, "margin-top") ?: 0.0) +
                (if (sectionPosition == "relative") relative(Part.SECTION) else 0.0)
            // A percentage section height resolves against the viewport height, so "100%" equals
            // vh.
            val sectionHeight = word(Part.SECTION, "height")?.takeIf { it != "auto" }?.let { length(it, vh) }
            val sectionPadTop = px(Part.SECTION, "padding-top", 0.0)
            val sectionFlexRow = flex(Part.SECTION) && word(Part.SECTION, "flex-direction").let { it == null || it == "row" }
            val sectionStretch = word(Part.SECTION, "align-items").let { it == null || it == "stretch" || it == "normal" }
            // CONTAINER — stacks the header above the inner row.
            val containerPosition = position(Part.CONTAINER, "relative")
            if (containerPosition != "static" && containerPosition != "relative") fail()
            val cMarginTop = margin(Part.CONTAINER, "margin-top") ?: 0.0
            val cMarginBottom = margin(Part.CONTAINER, "margin-bottom") ?: 0.0
            val cPadTop = px(Part.CONTAINER, "padding-top", CONTAINER_PADDING_TOP)
            val cPadBottom = px(Part.CONTAINER, "padding-bottom", 0.0)
            val containerBorder = word(Part.CONTAINER, "box-sizing") == "border-box"
            // A percentage height needs a definite section height. A content-box height adds
            // padding. With no height declared, a stretched flex-row section still gives the
            // container a definite height.
            val containerOuterHeight =
                word(Part.CONTAINER, "height")?.takeIf { it != "auto" }?.let { h ->
                    (if (h.endsWith("%") && sectionHeight == null) null else length(h, sectionHeight))
                        ?.let { if (containerBorder) it else it + cPadTop + cPadBottom }
                } ?: if (sectionFlexRow && sectionStretch && sectionHeight != null) {
                    sectionHeight - sectionPadTop - cMarginTop - cMarginBottom
                } else null
            val containerTop = sectionTop + sectionPadTop + cMarginTop +
                (if (containerPosition == "relative") relative(Part.CONTAINER) else 0.0)
            val contentTop = containerTop + cPadTop
            val contentHeight = containerOuterHeight?.let { it - cPadTop - cPadBottom }
            // HEADER — its outer height, zero when hidden or out of the flow.
            val headerPosition = position(Part.HEADER, "static")
            val headerOuter = if (word(Part.HEADER, "display") == "none") 0.0
            else if (headerPosition == "absolute" || headerPosition == "fixed") 0.0
            else px(Part.HEADER, "height", HEADER_LINE) + px(Part.HEADER, "padding-top", 0.0) +
                px(Part.HEADER, "padding-bottom", 0.0) +
                (margin(Part.HEADER, "margin-top") ?: 0.0) + (margin(Part.HEADER, "margin-bottom") ?: 0.0)
            // CAROUSEL — only an !important position overrides its relative one; sticky or fixed are not modelled.
            val carouselPosition =
                decl(Part.CAROUSEL, "position")?.takeIf { it.important }?.let { position(Part.CAROUSEL, "relative") }
                    ?: "relative"
            if (carouselPosition == "fixed" || carouselPosition == "sticky") fail()
            val carouselAbsolute = carouselPosition == "absolute"
            val carMarginTop = margin(Part.CAROUSEL, "margin-top", CAROUSEL_MARGIN_TOP) ?: 0.0
            val carMarginBottom = margin(Part.CAROUSEL, "margin-bottom") ?: 0.0
            val carPadTop = px(Part.CAROUSEL, "padding-top", CAROUSEL_PADDING_TOP)
            // INNER — the box whose placement the anchor reads.
            val innerPosition = position(Part.INNER, "relative")
            if (innerPosition == "sticky" || innerPosition == "fixed" || innerPosition == "absolute") fail()
            // A static inner would make the absolute carousel resolve against some other ancestor,
            // which is not modelled.
            if (innerPosition == "static" && carouselAbsolute) fail()
            val innerPadTop = px(Part.INNER, "padding-top", 0.0)
            val innerPadBottom = px(Part.INNER, "padding-bottom", 0.0)
            val innerMarginTop = margin(Part.INNER, "margin-top")
            val innerMarginBottom = margin(Part.INNER, "margin-bottom")
            val innerExplicit =
                word(Part.INNER, "height")?.takeIf { it != "auto" }?.let { h ->
                    (if (h.endsWith("%") && contentHeight == null) null else length(h, contentHeight))?.let {
                        if (word(Part.INNER, "box-sizing") == "border-box") it else it + innerPadTop + innerPadBottom
                    }
                }
            // Only an !important height overrides the carousel's height. A percentage needs an
            // explicit inner height, or it fails.
            val carouselHeight =
                decl(Part.CAROUSEL, "height")?.takeIf { it.important }
                    ?.let { length(it.value.trim().lowercase(), innerExplicit) } ?: CAROUSEL_H
            // The header sits in the inner flow above the carousel. An absolute carousel adds no
            // flow height.
            val carouselFlowHeight =
                headerOuter + (if (carouselAbsolute) 0.0 else carMarginTop + carouselHeight + carMarginBottom)
            var innerHeight = innerExplicit ?: (innerPadTop + carouselFlowHeight + innerPadBottom)
            val mTop = innerMarginTop ?: 0.0
            val mBottom = innerMarginBottom ?: 0.0
            // A null margin here means `auto`.
            val autoTop = innerMarginTop == null
            val autoBottom = innerMarginBottom == null
            val containerFlex = flex(Part.CONTAINER)
            val direction = word(Part.CONTAINER, "flex-direction") ?: "row"
            // A reversed flex axis is not modelled.
            if (containerFlex && direction.endsWith("reverse")) fail()
            val column = direction.startsWith("column")

            // The placement auto margins force on the inner box, or null when neither vertical margin is auto.
            fun autoMargins(): String? =
                if (autoTop && autoBottom) "center" else if (autoTop) "end" else if (autoBottom) "start" else null

            // The inner box's top for a start, center or end placement inside the container's content box.
            fun placeAt(where: String): Double {
                // Without a definite content height, every placement degrades to start.
                if (contentHeight == null) return contentTop + mTop
                // Free space may be negative, in which case center and end move the box upward.
                val free = contentHeight - innerHeight - mTop - mBottom
                return when (where) {
                    "center" -> contentTop + mTop + free / 2
                    "end" -> contentTop + mTop + free
                    "start" -> contentTop + mTop
                    else -> fail()
                }
            }

            val innerTop = if (containerFlex && !column) {
                // A flex row places the inner box on its cross axis.
                val alignment = word(Part.INNER, "align-self")?.takeIf { it != "auto" }
                    ?: word(Part.CONTAINER, "align-items") ?: "stretch"
                val auto = autoMargins()
                // Auto margins take precedence over align-self and align-items.
                if (auto != null) placeAt(auto)
                else when (alignment) {
                    "stretch", "normal" -> {
                        // Stretch resizes only a box with no explicit height inside a definite
                        // content box.
                        if (innerExplicit == null && contentHeight != null) innerHeight = contentHeight - mTop - mBottom
                        placeAt("start")
                    }
                    "baseline", "flex-start", "start", "self-start" -> placeAt("start")
                    "center" -> placeAt("center")
                    "end", "flex-end", "self-end" -> placeAt("end")
                    else -> fail()
                }
            } else if (containerFlex) {
                // A flex column places the inner box on its main axis.
                val flexGrow = (word(Part.INNER, "flex-grow")
                    ?: word(Part.INNER, "flex")?.split(Regex("\\s+"))?.firstOrNull()?.let { if (it == "auto") "1" else it })
                    ?.toDoubleOrNull() ?: 0.0
                // With the `flex` shorthand, its first token is read as flex-grow.
                if (flexGrow > 0 && contentHeight != null) innerHeight = contentHeight - mTop - mBottom
                val auto = autoMargins()
                if (auto != null) placeAt(auto)
                else when (word(Part.CONTAINER, "justify-content") ?: "flex-start") {
                    "stretch", "normal", "flex-start", "left", "right", "start", "space-between" -> placeAt("start")
                    "center", "space-around", "space-evenly" -> placeAt("center")
                    "end", "flex-end" -> placeAt("end")
                    else -> fail()
                }
            } else {
                // In block flow, auto margins count as 0.
                contentTop + mTop
            }
            // The inner's own position moves its whole subtree.
            val visualInnerTop = innerTop + if (innerPosition == "relative") relative(Part.INNER) else 0.0
            val carouselStaticTop = visualInnerTop + innerPadTop + headerOuter + carMarginTop
            val carouselTop = if (carouselAbsolute) {
                // Offset percentages resolve against the inner height. top takes precedence over
                // bottom.
                val top = offset(Part.CAROUSEL, "top", innerHeight)
                val bottom = offset(Part.CAROUSEL, "bottom", innerHeight)
                if (top != null) top + visualInnerTop + carMarginTop
                else if (bottom != null) innerHeight + visualInnerTop - bottom - carouselHeight - carMarginBottom
                else carouselStaticTop
            } else {
                carouselStaticTop + if (carouselPosition == "relative") relative(Part.CAROUSEL) else 0.0
            }
            // MEDIA — the cover's shift from its static place inside the carousel item.
            val mediaShift = when (position(Part.MEDIA, "relative")) {
                "static" -> 0.0
                "relative" -> relative(Part.MEDIA)
                "absolute" -> offset(Part.MEDIA, "top", ITEM_H)?.plus(margin(Part.MEDIA, "margin-top") ?: 0.0)
                    ?: offset(Part.MEDIA, "bottom", ITEM_H)?.let {
                        ITEM_H - it - (margin(Part.MEDIA, "margin-bottom") ?: 0.0) - COVER_H
                    } ?: 0.0

                else -> fail()
            }
            val coverTop = carouselTop + carPadTop + mediaShift
            var scale = 1.0
            // Each transformed ancestor maps m to p + s(m − p) + t with p its centre, carousel first, then inner.
            val carousel = transform(Part.CAROUSEL, carouselHeight)
            // The carousel's transform scales the cover about the carousel's centre.
            val carouselCentre = carouselTop + carouselHeight / 2
            val carouselMapped = carouselCentre + carousel.slope * (coverTop - carouselCentre) + carousel.intercept
            scale *= carousel.slope
            val inner = transform(Part.INNER, innerHeight)
            val innerCentre = innerHeight / 2 + visualInnerTop
            // The inner's transform applies to the already-mapped point, about the inner's own
            // centre. Scales multiply.
            val innerMapped = inner.slope * (carouselMapped - innerCentre) + innerCentre + inner.intercept
            scale *= inner.slope
            return Row(top = innerMapped, scale = scale)
        }

        /** Whether the title is hidden, and its offset from the cover when the stylesheet moves it off its place. */
        fun title(scale: Double): Pair<Boolean, Double?> {
            // A hidden title has no offset.
            if (word(Part.LABEL_WRAPPER, "display") == "none" || word(Part.LABEL, "display") == "none") return true to null
            unsupported(Part.LABEL_WRAPPER, "zoom", "translate", "scale")
            unsupported(Part.LABEL, "zoom", "translate", "scale")
            val wrapperHeight = px(Part.LABEL_WRAPPER, "height", LABEL_HEIGHT)
            val wrapperPadTop = px(Part.LABEL_WRAPPER, "padding-top", LABEL_PADDING_TOP)
            val wrapperPadBottom = px(Part.LABEL_WRAPPER, "padding-bottom", 0.0)
            val wrapperMarginTop = margin(Part.LABEL_WRAPPER, "margin-top") ?: 0.0
            val wrapperMarginBottom = margin(Part.LABEL_WRAPPER, "margin-bottom") ?: 0.0
            // The wrapper's static position is below the cover plus its own margin.
            val wrapperStatic = wrapperMarginTop + COVER_H
            val wrapperTop = when (position(Part.LABEL_WRAPPER, "static")) {
                "static" -> wrapperStatic
                "relative" -> wrapperStatic + relative(Part.LABEL_WRAPPER)
                "absolute" -> offset(Part.LABEL_WRAPPER, "top", ITEM_H)?.plus(wrapperMarginTop)
                    ?: offset(Part.LABEL_WRAPPER, "bottom", ITEM_H)?.let {
                        // This is the bottom edge pulled up by its margin and the wrapper's outer
                        // height. For example, bottom 0 with stock values gives 251.5 − (14 + 52)
                        // = 185.5.
                        ITEM_H - it - wrapperMarginBottom - (wrapperPadTop + wrapperHeight + wrapperPadBottom)
                    }
                    ?: wrapperStatic
                else -> fail()
            }
            // The wrapper's shift: its own !important transform when published, else the stock shown shift.
            val wrapperShift =
                decl(Part.LABEL_WRAPPER, "transform")?.takeIf { it.important }?.let {
                    val affine = transform(Part.LABEL_WRAPPER, wrapperHeight)
                    // Only a pure translation of the title is modelled.
                    if (affine.slope != 1.0) fail()
                    affine.intercept
                } ?: LABEL_SHOWN_SHIFT
            val labelPosition = position(Part.LABEL, "relative")
            if (labelPosition != "relative" && labelPosition != "static") fail()
            val labelTransform = transform(Part.LABEL, wrapperHeight - wrapperPadTop)
            if (labelTransform.slope != 1.0) fail()
            val labelShift = (margin(Part.LABEL, "margin-top") ?: 0.0) +
                (if (labelPosition == "relative") relative(Part.LABEL) else 0.0) +
                labelTransform.intercept
            // With stock values, textTop = 199.5 + 14 − 4 = 209.5, which gives an offset of
            // 10·scale below the cover.
            val textTop = wrapperTop + wrapperPadTop + wrapperShift + labelShift
            val textBottom = textTop + wrapperHeight
            // The side is chosen by the text's midpoint against the cover's midpoint at 99.75.
            val above = (textTop + textBottom) / 2 < COVER_H / 2
            // Above the cover, the offset is the text bottom measured from the cover top. Below
            // it, the offset is the text top measured from the cover bottom. Both are scaled by
            // the row's transforms.
            val offset = if (above) textBottom * scale else (textTop - COVER_H) * scale
            // Text that overlaps the cover reports no offset.
            if (above && offset >= 0.0 || !above && offset < 0.0) return false to null
            return false to offset
        }
    }

    /**
     * This keys each part by the text after the first underscore, so "gamepadhome_RecentSection"
     * becomes "RecentSection".
     */
    private val PART_BY_NAME: Map<String, Part> = PART_CLASSES.mapKeys { it.key.substringAfter('_') }

    /**
     * A full class name is tried before the bare name.
     */
    fun partOf(readable: String): Part? =
        PART_CLASSES[readable] ?: PART_BY_NAME[readable]

    // Viewport heights, in css px, the row is evaluated at.
    private val PROBE_HEIGHTS = listOf(533.3333333333334, 633.3333333333334, 733.3333333333334)

    /**
     * These must stay declared above STOCK. Object properties initialise in order, and STOCK calls
     * place() during initialisation.
     */
    private val VH_RE = Regex("""(?<![\w.])(\d*\.?\d+)vh\b""", RegexOption.IGNORE_CASE)
    private val CENTER_ORIGINS = setOf("center", "center center", "50% 50%", "50%", "50% 50% 0", "50% 50% 0px")

    /** The stock hero-row placement: the layout with no declarations. */
    val STOCK = place(emptyMap())

    private const val CAROUSEL_H = 309.5
    private const val CAROUSEL_MARGIN_TOP = 4.0
    private const val CAROUSEL_PADDING_BOTTOM = 16.0
    private const val CAROUSEL_PADDING_TOP = 12.0
    private const val CONTAINER_PADDING_TOP = 54.0
    const val COVER_H = 199.5
    const val COVER_W = 133.0
    const val FOOTER_PX = 40.0
    private const val HEADER_LINE = 28.0
    const val HEADER_PX = 40.0
    const val ITEM_GAP = 12.0
    private const val ITEM_H = 251.5
    private const val LABEL_HEIGHT = 52.0
    private const val LABEL_PADDING_TOP = 14.0
    private const val LABEL_SHOWN_SHIFT = -4.0
    const val SIDE_PADDING_VW = 2.8
    /**
     * This is the tolerance on the anchor slope's bounds in place.
     */
    private const val EPS = 1e-6
    /**
     * This is the allowed difference, in px, between successive top deltas for the probes to count
     * as collinear.
     */
    private const val LINEAR_TOLERANCE = 0.01
}
