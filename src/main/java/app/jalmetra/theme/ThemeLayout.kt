/*
 * Holds a theme's optional layout settings, where a `null` field means the theme leaves that
 * setting unset and a non-null one, even zero, false or an empty list, counts as set. Layouts are
 * stacked with `overlay`: each field of the result is taken from the top layout when it is
 * non-null and from the receiver otherwise, so a chain `a.overlay(b).overlay(c)` lets `c` win over
 * `b`, and `b` over `a`. A top layout cannot clear a base value back to unset, and `tileFrames` is
 * replaced as a whole list rather than merged frame by frame. `files` gathers the referenced paths
 * in a fixed order: the hero image, the wide frame's image and mask, then each listed frame's
 * image and mask, with no duplicates removed.
 */
package app.jalmetra.theme

/** Theme layout knobs. Every field is optional; `null` means the theme leaves it unset. */
data class ThemeLayout(
    val cardScale: Float? = null,

    /** Library layout name, e.g. "grid" or "shelf". */
    val libraryLayout: String? = null,

    val titleAlign: String? = null,

    /** Stroke ring around the tile title. */
    val titleStrokeDp: Float? = null,
    val titleStrokeColor: Int? = null,

    val hideBadges: Boolean? = null,

    val hideFooterHints: Boolean? = null,

    val heroScale: Float? = null,

    val cardTiltDeg: Float? = null,

    val cardCornerRadiusDp: Float? = null,

    val iconCornerRadiusDp: Float? = null,

    /** Blur radius of the title stroke ring, in dp. */
    val titleStrokeBlurDp: Float? = null,

    /** Stroke ring around the tile subtitle. */
    val subtitleStrokeDp: Float? = null,
    val subtitleStrokeColor: Int? = null,
    val subtitleStrokeBlurDp: Float? = null,

    val shelfWideFirst: Boolean? = null,

    val footerGlyphInvert: Boolean? = null,

    val shelfRowAnchor: Float? = null,

    val shelfRowOffsetPx: Float? = null,

    val shelfTitleOffsetPx: Float? = null,

    val shelfHideTitle: Boolean? = null,
    val shelfHideSubtitle: Boolean? = null,

    val cardTiltAfterDeg: Float? = null,

    val cardTurnDeg: Float? = null,

    val cardTurnAfterDeg: Float? = null,

    val cardTurnPerspectiveDp: Float? = null,

    val cardFocusedFlat: Boolean? = null,

    val tileFrames: List<ThemeTileFrame>? = null,

    val tileFrameWide: ThemeTileFrame? = null,

    val coverReflection: ThemeReflection? = null,

    val cardRestBrightness: Float? = null,

    val cardRestSaturation: Float? = null,

    val cardFocusedScale: Float? = null,

    val gridColumns: Int? = null,

    /** The grid tile's width:height ratio. */
    val gridTileAspect: Float? = null,

    /** Greying of games that are not installed. */
    val uninstalledSaturation: Float? = null,
    val uninstalledOpacity: Float? = null,

    val hideTabCounts: Boolean? = null,

    val heroImage: String? = null,
    val heroImageTile: Boolean? = null,
    val heroImageScale: Float? = null,

    val heroHeightFraction: Float? = null,

    val cardFocusPop: Float? = null,

    val cardFocusPopWide: Float? = null,
) {
    // True only when every field is `null`, because data-class equality compares each constructor
    // property with the all-default instance. Any set value makes it false:
    // `ThemeLayout(gridColumns = 0)` and `ThemeLayout(tileFrames = emptyList())` are both
    // non-empty, since `0` and an empty list are not `null`. Overlaying an empty layout onto any
    // base returns a copy equal to that base, and `files` of an empty layout is an empty list.
    val isEmpty: Boolean get() = this == ThemeLayout()

    /** Field-wise overlay: any field [top] sets wins; `null` (unset) keeps the base value. */
    fun overlay(top: ThemeLayout): ThemeLayout =
        ThemeLayout(
            cardScale = top.cardScale ?: cardScale,
            libraryLayout = top.libraryLayout ?: libraryLayout,
            titleAlign = top.titleAlign ?: titleAlign,
            titleStrokeDp = top.titleStrokeDp ?: titleStrokeDp,
            titleStrokeColor = top.titleStrokeColor ?: titleStrokeColor,
            hideBadges = top.hideBadges ?: hideBadges,
            hideFooterHints = top.hideFooterHints ?: hideFooterHints,
            heroScale = top.heroScale ?: heroScale,
            cardTiltDeg = top.cardTiltDeg ?: cardTiltDeg,
            cardCornerRadiusDp = top.cardCornerRadiusDp ?: cardCornerRadiusDp,
            iconCornerRadiusDp = top.iconCornerRadiusDp ?: iconCornerRadiusDp,
            titleStrokeBlurDp = top.titleStrokeBlurDp ?: titleStrokeBlurDp,
            subtitleStrokeDp = top.subtitleStrokeDp ?: subtitleStrokeDp,
            subtitleStrokeColor = top.subtitleStrokeColor ?: subtitleStrokeColor,
            subtitleStrokeBlurDp = top.subtitleStrokeBlurDp ?: subtitleStrokeBlurDp,
            shelfWideFirst = top.shelfWideFirst ?: shelfWideFirst,
            footerGlyphInvert = top.footerGlyphInvert ?: footerGlyphInvert,
            shelfRowAnchor = top.shelfRowAnchor ?: shelfRowAnchor,
            shelfRowOffsetPx = top.shelfRowOffsetPx ?: shelfRowOffsetPx,
            shelfTitleOffsetPx = top.shelfTitleOffsetPx ?: shelfTitleOffsetPx,
            shelfHideTitle = top.shelfHideTitle ?: shelfHideTitle,
            shelfHideSubtitle = top.shelfHideSubtitle ?: shelfHideSubtitle,
            cardTiltAfterDeg = top.cardTiltAfterDeg ?: cardTiltAfterDeg,
            cardTurnDeg = top.cardTurnDeg ?: cardTurnDeg,
            cardTurnAfterDeg = top.cardTurnAfterDeg ?: cardTurnAfterDeg,
            cardTurnPerspectiveDp = top.cardTurnPerspectiveDp ?: cardTurnPerspectiveDp,
            cardFocusedFlat = top.cardFocusedFlat ?: cardFocusedFlat,
            tileFrames = top.tileFrames ?: tileFrames,
            tileFrameWide = top.tileFrameWide ?: tileFrameWide,
            coverReflection = top.coverReflection ?: coverReflection,
            cardRestBrightness = top.cardRestBrightness ?: cardRestBrightness,
            cardRestSaturation = top.cardRestSaturation ?: cardRestSaturation,
            cardFocusedScale = top.cardFocusedScale ?: cardFocusedScale,
            gridColumns = top.gridColumns ?: gridColumns,
            gridTileAspect = top.gridTileAspect ?: gridTileAspect,
            uninstalledSaturation = top.uninstalledSaturation ?: uninstalledSaturation,
            uninstalledOpacity = top.uninstalledOpacity ?: uninstalledOpacity,
            hideTabCounts = top.hideTabCounts ?: hideTabCounts,
            heroImage = top.heroImage ?: heroImage,
            heroImageTile = top.heroImageTile ?: heroImageTile,
            heroImageScale = top.heroImageScale ?: heroImageScale,
            heroHeightFraction = top.heroHeightFraction ?: heroHeightFraction,
            cardFocusPop = top.cardFocusPop ?: cardFocusPop,
            cardFocusPopWide = top.cardFocusPopWide ?: cardFocusPopWide,
        )

    /** Every file this layout references: the hero image and the images and masks of the tile frames. */
    val files: List<String>
        get() = listOfNotNull(heroImage, tileFrameWide?.image, tileFrameWide?.mask) +
            (tileFrames ?: emptyList()).flatMap { listOfNotNull(it.image, it.mask) }
}
