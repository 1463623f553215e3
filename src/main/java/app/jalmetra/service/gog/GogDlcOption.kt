package app.jalmetra.service.gog

/** What a DLC's downloads hold, and so how it is installed; [UNKNOWN] when they could not be fetched. */
enum class GogDlcKind { UNKNOWN, INSTALLER, BONUS, NONE }

/** A DLC of a GOG game as the game manager dialog lists it. */
data class GogDlcOption(
    val productId: String,
    val title: String,
    val downloadSize: Long,
    val installSize: Long,
    val installed: Boolean,
    val kind: GogDlcKind,
) {
    /** A DLC with neither a Windows installer nor add-on content can't be installed. */
    val installable: Boolean get() = kind != GogDlcKind.NONE
}

/** The DLC of a game and the size of the base game's own download. */
data class GogDlcOptions(
    val dlcs: List<GogDlcOption>,
    val baseDownloadSize: Long,
    val baseInstallSize: Long,
)
