/*
 * Classifies where a mod came from; every source except NEXUS counts as local, both through the
 * property and through the string lookup.
 */
package app.jalmetra.data

enum class ModInstallSource {
    NEXUS,
    LOCAL_ARCHIVE,
    LOCAL_FILES,
    LOCAL_FOLDER,
    ;

    val isLocal: Boolean
        get() = when (this) {
            NEXUS -> false
            LOCAL_ARCHIVE,
            LOCAL_FILES,
            LOCAL_FOLDER,
            -> true
        }

    companion object {
        /**
         * Matches constant names exactly, so a null-free but unknown or differently cased string
         * returns false.
         */
        fun isLocal(source: String): Boolean = entries.any { it.name == source && it.isLocal }
    }
}
