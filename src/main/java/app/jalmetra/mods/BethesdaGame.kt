/*
 * Lists ten Bethesda titles, each pairing a display name with a local app data folder name. Every
 * entry leaves dataDirName at its "Data" default, so only an entry that passes a third argument
 * would use a different data directory.
 */
package app.jalmetra.mods

/** Known Bethesda games with their local app data and data directory names. */
enum class BethesdaGame(
    val displayName: String,
    val localAppDataDir: String,
    val dataDirName: String = "Data",
) {
    MORROWIND("Morrowind", "Morrowind"),
    OBLIVION("Oblivion", "Oblivion"),
    FALLOUT3("Fallout 3", "Fallout3"),
    FALLOUT_NEW_VEGAS("Fallout New Vegas", "FalloutNV"),
    SKYRIM("Skyrim", "Skyrim"),
    SKYRIM_SPECIAL_EDITION("Skyrim Special Edition", "Skyrim Special Edition"),
    SKYRIM_VR("Skyrim VR", "Skyrim VR"),
    FALLOUT4("Fallout 4", "Fallout4"),
    FALLOUT4_VR("Fallout 4 VR", "Fallout4VR"),
    STARFIELD("Starfield", "Starfield"),
}
