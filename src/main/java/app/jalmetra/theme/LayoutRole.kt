package app.jalmetra.theme

/** Which part of the screen a matched layout selector refers to. */
enum class LayoutRole { TILE, ICON, HOME_ROW, TITLE, SUBTITLE, BADGE, FOOTER, HERO, HOME_HERO }
