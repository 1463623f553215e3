package app.jalmetra.theme

import java.util.concurrent.ConcurrentHashMap

/**
 * Maps cleaned Steam CSS class names to semantic roles. Each class name is matched against
 * a list of regexes; the matching pattern with the highest priority sets the role, and the
 * earlier entry wins on ties. Class names with no match resolve to null.
 */
object SteamClassRoles {

    /** CSS pseudo-classes for interactive states. */
    val STATE_PSEUDO: List<String> = listOf(":focus", ":hover", ":active", ":focus-within", ":focus-visible", ":checked")

    /** Steam CSS custom properties mapped to the theme tokens they feed. */
    val STEAM_VAR_TOKENS: Map<String, List<String>> = mapOf(
        // accent / links / focus glow
        "--gpColor-Blue" to listOf("primary", "focus"),
        "--gpColor-BlueHi" to listOf("focus"),
        "--gpColor-ChalkyBlue" to listOf("primary"),
        // surfaces
        "--gpSystemDarkestGrey" to listOf("background"),
        "--gpSystemDarkerGrey" to listOf("surface"),
        "--gpSystemDarkGrey" to listOf("surfaceVariant"),
        // text
        "--gpSystemLightestGrey" to listOf("text"),
        "--gpSystemLighterGrey" to listOf("textMuted"),
        "--gpSystemLightGrey" to listOf("textMuted"),
        // library canvas + corner + gradient
        "--gpStoreDarkerGrey" to listOf("background"),
        "--gpCorner-Medium" to listOf("cornerRadius"),
        "--gpCorner-Large" to listOf("cornerRadius"),
        "--gpGradient-LibraryBackground" to listOf("backgroundGradient"),
        "--gpBackground-DarkMedium" to listOf("surface"),
    )

    /** Modules whose classes count as extra interesting for shape (corner radius). */
    private val SHAPE_MODULE_RE = Regex(
        "^(gamepadhome|gamepadhomerecentgames|basicgamecarousel|appgrid|gamepadlibrary|allcollections|appportrait|" +
            "libraryassetimage|gamepadtabbedpage|searchbar|gamepadui)_",
    )

    /** Section and dialog heading classes. */
    val HEADING_RE =
        Regex(
            "^(quickaccesscontrols_PanelSectionTitle|gamepadpagedsettings_PagedSettingsDialog_Title|appdetailssectionheader_(LabelText|SectionHeader)|" +
                "appgrid_AppGridSection(Label|Header)|achievementslist_ListTitle|downloads_SectionTitle)\$",
        )

    /** Header, footer and action-legend modules. */
    val BAR_MODULE_RE = Regex("^(header|footer|actionbuttonlegenditem)_")

    /** Name fragments that read as focus treatments; compiled once. */
    val FOCUS_ANIMATION_RE = Regex("(Outline|Focus|Glow|Blink|Border)", RegexOption.IGNORE_CASE)

    /**
     * A compiled regex with its role and rank. A higher priority beats any lower one regardless of
     * list position.
     */
    private class Pattern(val rx: Regex, val role: SteamRole, val priority: Int)

    /** Class-name patterns; the highest priority wins, the earlier entry on ties. */
    private val PATTERNS: List<Pattern> = listOf(
        // 1. Page / surface backgrounds.
        p("^gamepadui_BasicHome$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadui_OpaqueBackground$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadhome_TabbedContent$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadlibrary_GamepadLibrary$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadpage_GamepadPage$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadpage_DialogBackground$", SteamRole.PAGE_BACKGROUND, 5),
        p("^basicappdetailssectionstyler_AppDetailsRoot$", SteamRole.PAGE_BACKGROUND, 5),
        p("^downloads_DownloadsPage$", SteamRole.PAGE_BACKGROUND, 5),
        // Detail and overlay canvases.
        p("^librarysettings_LibrarySettings$", SteamRole.PAGE_BACKGROUND, 4),
        p("^contentmanagement_ContentManagement$", SteamRole.PAGE_BACKGROUND, 4),
        p("^gamepadtabbedpage_TabContents$", SteamRole.PAGE_BACKGROUND, 4),
        // Paged settings dialog and search surfaces.
        p("^gamepadpagedsettings_PagedSettingDialog_ContentColumn$", SteamRole.PAGE_BACKGROUND, 4),
        p("^gamepadpagedsettings_PagedSettingsDialog$", SteamRole.PAGE_BACKGROUND, 3),
        p("^gamepadsearch_GamepadSearch$", SteamRole.PAGE_BACKGROUND, 4),

        // 2. Panels / chrome / overlays.
        p("^quickaccessmenu_QuickAccessMenu$", SteamRole.PANEL, 6),
        p("^quickaccessmenu_Menu$", SteamRole.PANEL, 6),
        p("^quickaccessmenu_ViewPlaceholder$", SteamRole.PANEL, 5),
        p("^quickaccessmenu_AllTabContents$", SteamRole.PANEL, 5),
        p("^mainmenu_Menu$", SteamRole.PANEL, 6),
        p("^gamepadpagedsettings_PagedSettingsDialog_PageListColumn$", SteamRole.PANEL, 5),
        p("^audio_VolumePopin$", SteamRole.PANEL, 4),
        p("^notificationcontent_(Short|Standard|Pinned)Template$", SteamRole.PANEL, 3),
        p("^shorttemplates_ShortTemplate$", SteamRole.PANEL, 3),
        p("^header_Header$", SteamRole.HEADER, 5),
        p("^gamepadtabbedpage_TabHeaderRowWrapper$", SteamRole.HEADER, 5),
        p("^quickaccessmenu_Title$", SteamRole.HEADER, 4),
        p("^footer_BasicFooter$", SteamRole.FOOTER, 5),
        p("^footer_.*Footer$", SteamRole.FOOTER, 4),

        // 3. Cards / tiles / rows.
        p("^appportrait_LibraryItemBox$", SteamRole.CARD, 6),
        p("^gamecapsule_GameCapsule$", SteamRole.CARD, 5),
        p("^libraryassetimage_GreyBackground$", SteamRole.CARD, 3),
        p("^libraryassetimage_Container$", SteamRole.CARD, 3),
        p("^appactivityday_StoreGameCapsule$", SteamRole.CARD, 3),
        p("^allcollections_Collection$", SteamRole.CARD, 4),
        p("^gamepadpagedsettings_PagedSettingsDialog_PageListItem$", SteamRole.CARD, 4),
        p("^downloads_SectionItem$", SteamRole.CARD, 4),
        p("^achievementslist_AchievementListItemBase$", SteamRole.CARD, 3),
        p("^overlayguides_GuideListItemBase$", SteamRole.CARD, 3),
        p("^mandatoryupdate_NavigationMenuItem$", SteamRole.CARD, 2),

        // 4. Navigation.
        p("^mainmenu_Item(Outer)?$", SteamRole.NAV_ITEM, 3),
        p("^quickaccessmenu_Tab$", SteamRole.CONTROL, 3),
        p("^gamepadtabbedpage_Tab$", SteamRole.CONTROL, 3),
        // Dialog field frame, at low priority.
        p("^gamepaddialog_Field$", SteamRole.CONTROL, 2),

        // Context menus and dialog contents, with a prefix-less contextMenuItem catch-all.
        p("^gamepadcontextmenu_contextMenuContents$", SteamRole.MENU, 6),
        p("^basiccontextmenu_contextMenuContents$", SteamRole.MENU, 6),
        p("^gamepaddialog_GamepadDialogContent$", SteamRole.MENU, 5),
        p("^DialogContent$", SteamRole.MENU, 4),
        p("^steamdeckcompatfilter_CompatFilterDialog$", SteamRole.MENU, 4),
        p("^dropdown_DialogDropDownMenu$", SteamRole.MENU, 4),
        p("^gamepadcontextmenu_contextMenuItem$", SteamRole.MENU_ITEM, 4),
        p("^basiccontextmenu_contextMenuItem$", SteamRole.MENU_ITEM, 4),
        p("^contextMenuItem$", SteamRole.MENU_ITEM, 3),
        p("^gamepadcontextmenu_BasicContextMenuHeader$", SteamRole.MENU_ITEM, 4),
        p("^gamepadcontextmenu_ContextMenuSeparator$", SteamRole.MENU_ITEM, 5),

        // 5. Controls & buttons.
        p("^DialogButton$", SteamRole.BUTTON, 5),
        p("^gamepaddialog_Button$", SteamRole.BUTTON, 5),
        p("^downloads_Button$", SteamRole.BUTTON, 4),
        p("^appdetailsplaysection_MenuButton$", SteamRole.BUTTON, 4),
        p("^gamepaddropdown_DropDownControlButton$", SteamRole.BUTTON, 3),
        // Explicit primary declarations:
        p("^Primary$", SteamRole.BUTTON_PRIMARY, 7),
        p("^appactionbutton_ButtonChild$", SteamRole.BUTTON_PRIMARY, 6),
        p("^appactionbutton_PlayButton$", SteamRole.BUTTON_PRIMARY, 6),
        p("^appactionbutton_Green$", SteamRole.BUTTON_PRIMARY, 6),
        p("^basicappdetailssectionstyler_AppActionButton$", SteamRole.BUTTON_PRIMARY, 5),
        // Positive/Emphasis context-menu actions count as primary buttons.
        p("^gamepadcontextmenu_(Positive|Emphasis)$", SteamRole.BUTTON_PRIMARY, 6),

        // 6. Interactive states.
        p("^gpfocus$", SteamRole.FOCUS, 8),
        // focus-within ranks lowest so more specific roles win.
        p("^gpfocuswithin$", SteamRole.FOCUS_WITHIN, 1),
        p("^focusring_FocusRing$", SteamRole.FOCUS, 8),
        p("^gamepadcontextmenu_Focused$", SteamRole.FOCUS, 8),
        p("^basiccontextmenu_Focused$", SteamRole.FOCUS, 8),
        p("^gamepadcontextmenu_Selected$", SteamRole.FOCUS, 7),
        p("^quickaccessmenu_Selected$", SteamRole.FOCUS, 7),
        p("^gamepadtabbedpage_Selected$", SteamRole.FOCUS, 7),
        p("^gamepaddialog_HighlightOnFocus$", SteamRole.FOCUS, 6),
        p("^mandatoryupdate_FocusedColumn$", SteamRole.FOCUS, 6),
        p("^gamepadcontextmenu_active$", SteamRole.FOCUS, 6),
        p("^gamepaddialog_ToggleRail$", SteamRole.ACCENT, 6),
        p("^gamepaddialog_ToggleSwitch$", SteamRole.ACCENT_HANDLE, 6),
        p("^gamepadslider_SliderTrack$", SteamRole.ACCENT, 5),
        p("^gamepadslider_TickActive$", SteamRole.ACCENT, 6),
        p("^gamepadslider_SliderHandle$", SteamRole.ACCENT_HANDLE, 5),
        p("^progressbar_Percent$", SteamRole.ACCENT, 5),
        p("^header_HeaderDownloadProgressBar$", SteamRole.ACCENT, 5),
        p("^appdetailsplaysection_DetailsProgressBar$", SteamRole.ACCENT, 5),
        p("^appportrait_UninstalledProgressBar$", SteamRole.ACCENT, 5),
        p("^appdetailsachievementssection_AchievementProgress$", SteamRole.ACCENT, 4),
        p("^mainmenu_ActiveDot$", SteamRole.ACCENT, 5),
        p("^mainmenuapprunning_ActiveDot$", SteamRole.ACCENT, 5),
        p("^appportrait_AppPortraitBanner$", SteamRole.ACCENT, 3),

        // 7. Dividers / typography.
        p("^gamepaddialog_WithBottomSeparatorStandard$", SteamRole.DIVIDER, 5),
        p("^gamepaddialog_WithBottomSeparator$", SteamRole.DIVIDER, 5),
        p("^mediapage_DividerLine$", SteamRole.DIVIDER, 4),
        p("^basicgamecarousel_FeaturedSeparator$", SteamRole.DIVIDER, 4),
        p("^gamepaddialog_FieldLabel$", SteamRole.TEXT, 4),
        p("^dropdownlabel_DropDownLabelTitle$", SteamRole.TEXT, 4),
        // Text on the primary action button.
        p("^appactionbutton_ButtonText$", SteamRole.ON_PRIMARY_TEXT, 5),
        p("^gamepadpagedsettings_PageListItem_Title$", SteamRole.TEXT, 3),
        p("^mainmenu_ItemLabel$", SteamRole.TEXT, 4),
        p("^marquee_Content$", SteamRole.TEXT, 2),
        p("^gamepaddialog_FieldDescription$", SteamRole.TEXT_MUTED, 4),
        p("^dropdownlabel_DropDownLabel(Upper)?Description$", SteamRole.TEXT_MUTED, 4),
        p("^basicgamecarousel_SubMessage$", SteamRole.TEXT_MUTED, 3),

        // 8. Generic fallbacks (lowest priority) for Steam's conventional name shapes.
        p("^[a-z0-9]+_[A-Za-z_]*(Title|Label|Header|HeaderText|Headline|Name)$", SteamRole.TEXT, 1),
        p("^[a-z0-9]+_[A-Za-z_]*(Description|Desc|SubTitle|Subtitle|SubHeader|Percent|Date|Status|Detail)$",
         SteamRole.TEXT_MUTED, 1),
    )

    /**
     * The regex is compiled once when the object initializes. A malformed pattern string throws
     * there and fails the first access to SteamClassRoles.
     */
    private fun p(rx: String, role: SteamRole, priority: Int) = Pattern(Regex(rx), role, priority)

    /**
     * A layout counterpart of Pattern with its own role type. A class name can carry a SteamRole
     * and a LayoutRole at the same time.
     */
    private class LayoutPattern(val rx: Regex, val role: LayoutRole, val priority: Int)
    /**
     * Compiled at object initialization like p(). Every layout pattern is anchored with ^ and $,
     * so containsMatchIn acts as a whole-name match.
     */
    private fun l(rx: String, role: LayoutRole, priority: Int) = LayoutPattern(Regex(rx), role, priority)

    /** Layout patterns; same selection rule as [PATTERNS]. */
    private val LAYOUT_PATTERNS: List<LayoutPattern> = listOf(
        // Library tiles / grid items.
        l("^basicgamecarousel_BasicGameCarouselItem(MediaContainer)?$", LayoutRole.TILE, 6),
        l("^appportrait_LibraryItemBox$", LayoutRole.TILE, 4),
        l("^appportrait_PortraitImage$", LayoutRole.TILE, 4),
        l("^gamecapsule_GameCapsule$", LayoutRole.TILE, 4),
        l("^libraryassetimage_(Container|GreyBackground)$", LayoutRole.TILE, 3),

        // Icons.
        l("^[a-z]+_GameIcon$", LayoutRole.ICON, 3),
        l("^mainmenu_RunningAppIcon$", LayoutRole.ICON, 3),

        // Carousels (game carousels, recent-games rails).
        l("^basicgamecarousel_BasicGameCarousel$", LayoutRole.HOME_ROW, 5),
        l("^gamepadhomerecentgames_RecentGamesInnerContainer$", LayoutRole.HOME_ROW, 5),

        // Labels / text.
        l("^appportrait_(PortraitMessage|Message|CarouselItemLabel|LibraryItemBoxTitle)$", LayoutRole.TITLE, 4),
        l("^basicgamecarousel_CarouselGameLabel$", LayoutRole.TITLE, 4),
        l("^marquee_Content$", LayoutRole.TITLE, 3),
        l("^basicgamecarousel_SubMessage$", LayoutRole.SUBTITLE, 4),

        // Badges / icon overlays.
        l("^appportrait_(SteamDeckCompatIcon|LibraryItemIcons|UninstalledIcon|LibraryItemBoxSubscript|LibraryItemUpdateBadge)$",
            LayoutRole.BADGE, 4),
        l("^gamecapsule_(DeckCompat|InLibrary)$", LayoutRole.BADGE, 4),

        // Footer legend / action bar.
        l("^footer_BasicFooter$", LayoutRole.FOOTER, 5),
        l("^footer_FooterLegend$", LayoutRole.FOOTER, 4),

        // Game detail page header and home recent-games hero background.
        l("^sharedappdetailsheader_(TopCapsule|HeaderBackgroundImage)$", LayoutRole.HERO, 5),
        l("^gamepadhomerecentgames_RecentGamesBackground(Image|Images|Container)?$", LayoutRole.HOME_HERO, 5),
    )

    /**
     * Values are typed Any so that misses can be cached as NONE. ConcurrentHashMap rejects null
     * values, so null cannot mark "no layout role".
     */
    private val layoutCache = ConcurrentHashMap<String, Any>()

    /** Cached marker for class names without a match. */
    private val NONE = Any()

    /** Layout role for one cleaned class, or null. Higher priority wins, first match breaks ties. */
    fun layoutRoleOf(readable: String): LayoutMatch? {
        // A hit on NONE casts to null, so a name already known to have no match skips the pattern
        // scan. Entries are never removed.
        layoutCache[readable]?.let { return it as? LayoutMatch }
        // Stays null when nothing matches, which leads to caching NONE.
        var best: LayoutPattern? = null
        // Every pattern is checked with no early exit, because a later entry can outrank an
        // earlier match.
        for (pt in LAYOUT_PATTERNS) {
            // Strict `>` keeps the earlier entry on equal priority, so list order matters only
            // within a priority level. For example, "footer_BasicFooter" matches FOOTER at 5 and
            // "^footer_.*Footer$" at 4, and the 5 wins.
            if (pt.rx.containsMatchIn(readable) && (best == null || pt.priority > best.priority)) best = pt
        }
        // The resulting LayoutMatch also records the winning priority and the input name, so
        // callers can compare matches across names.
        val res: Any = best?.let { LayoutMatch(it.role, it.priority, readable) } ?: NONE
        // putIfAbsent returns null when this thread inserted the entry, and this thread's result
        // is returned. Otherwise the value another thread stored first is returned. Both were
        // computed from the same fixed list, so they agree.
        val prev = layoutCache.putIfAbsent(readable, res) ?: return res as? LayoutMatch
        // prev may be NONE, which becomes null here.
        return prev as? LayoutMatch
    }

    /** Cached role decisions per class name. */
    private val cache = ConcurrentHashMap<String, Any>()

    /** Resolve a cleaned class name to a role; most-specific pattern wins, first match breaks ties. */
    fun roleOf(readable: String): RoleMatch? {
        // A cached NONE casts to null, so repeat lookups of unmatched names skip the full scan
        // too.
        cache[readable]?.let { return it as? RoleMatch }
        // Stays null when nothing matches. All PATTERNS entries are anchored at both ends, so only
        // whole-name matches count.
        var best: Pattern? = null
        // Every pattern is checked with no early exit, because a later entry can outrank an
        // earlier one. For example, "gamepaddialog_FieldLabel" first matches nothing special, then
        // matches TEXT at 4, and the generic TEXT rule at 1 later cannot displace it.
        for (pt in PATTERNS) {
            // Strict `>` keeps the earlier entry on ties. For example, "xyz_SubTitle" matches both
            // generic fallbacks at priority 1: the TEXT rule matches with "Sub" taken by the
            // middle part, and the TEXT_MUTED rule matches on "SubTitle". TEXT is listed first, so
            // it wins.
            if (pt.rx.containsMatchIn(readable) && (best == null || pt.priority > best.priority)) {
                // Replaced only by a strictly higher priority, so the first pattern at the top
                // level is kept.
                best = pt
            }
        }
        // NONE stands in for "no role" because the map cannot store null. The match keeps the
        // input name alongside the role and priority.
        val res: Any = best?.let { RoleMatch(it.role, it.priority, readable) } ?: NONE
        // putIfAbsent keeps the first published result when threads race on a new key.
        val prev = cache.putIfAbsent(readable, res) ?: return res as? RoleMatch
        // prev may be NONE from another thread, which yields null.
        return prev as? RoleMatch
    }

    /**
     * True for class names worth keeping beyond their role: `_On` states, focus-like names,
     * layout roles, and bar, heading and shape modules.
     */
    fun isExtraInteresting(readable: String): Boolean =
        readable.endsWith("_On") ||
            FOCUS_ANIMATION_RE.containsMatchIn(readable) ||
            layoutRoleOf(readable) != null ||
            BAR_MODULE_RE.containsMatchIn(readable) ||
            HEADING_RE.containsMatchIn(readable) ||
            SHAPE_MODULE_RE.containsMatchIn(readable)
}
