package app.jalmetra.utils

/** OpenAL, which a game's oalinst.exe installs as a DLL that Wine must load instead of its own. */
object OpenALRedist {
    private const val OVERRIDE = "openal32=n,b"

    /** [previous] WINEDLLOVERRIDES with OpenAL's native-first entry, unless it already names openal32. */
    fun mergeDllOverride(previous: String?): String? {
        val entries = previous.orEmpty().split(';').filter { it.isNotBlank() }
        if (entries.any { entry -> entry.substringBefore('=').split(',').any { it.trim().equals("openal32", ignoreCase = true) } }) return previous
        return (entries + OVERRIDE).joinToString(";")
    }
}
