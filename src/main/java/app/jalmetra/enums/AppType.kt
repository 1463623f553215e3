package app.jalmetra.enums

/** The kind of a library app, with Steam's app-type bit as [code] (what the database stores). */
@Suppress("EnumEntryName")
enum class AppType(val code: Int) {
    invalid(0x000),
    game(0x001),
    application(0x002),
    tool(0x004),
    demo(0x008),
    dlc(0x020),
    guide(0x040),
    driver(0x080),
    config(0x100),
    music(0x2000),
    video(0x800),
    ;

    companion object {
        /** The type stored as [code]; an unknown code reads as [invalid]. */
        fun fromCode(code: Int): AppType = entries.firstOrNull { it.code == code } ?: invalid
    }
}
