/*
 * Links each local source kind to its install source, and looks a kind up by that source's enum
 * name.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstallSource

/** The user-selected source kind for a local mod import. */
enum class LocalModSourceType(val installSource: ModInstallSource) {
    ARCHIVE(ModInstallSource.LOCAL_ARCHIVE),
    FILES(ModInstallSource.LOCAL_FILES),
    FOLDER(ModInstallSource.LOCAL_FOLDER),
    ;

    companion object {
        /**
         * The match is exact and case-sensitive, so an unknown or differently cased name returns
         * null.
         */
        fun fromInstallSource(source: String): LocalModSourceType? =
            entries.firstOrNull { it.installSource.name == source }
    }
}
