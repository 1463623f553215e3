package app.jalmetra.service.ubisoft

internal object UbisoftConstants {
    /** The launcher executable name. */
    const val LAUNCHER_EXE = "upc.exe"
    /** Launcher runtime directory relative to the guest drive root. */
    const val RUNTIME_DIR = "Program Files (x86)/Ubisoft/Ubisoft Game Launcher"
    /**
     * The same launcher directory as RUNTIME_DIR, as a Windows path on drive C: ending in a
     * backslash.
     */
    const val RUNTIME_DIR_WINDOWS = "C:\\Program Files (x86)\\Ubisoft\\Ubisoft Game Launcher\\"
    /** Directory shared with ubihost: %ProgramData%\GameNative\ubihost. */
    const val SESSION_DIR = "ProgramData/JalmeTra/ubihost"
    const val SESSION_FILE = "session.json"
    const val STATUS_FILE = "ubihost-status.json"

    /** Minimum remaining ticket lifetime. */
    const val MIN_TICKET_LIFE_MS = 30 * 60 * 1000L

    /** Encrypted credentials file. */
    const val CREDENTIALS_FILE = "ubisoft_credentials.enc"

    /** Ubihost exit codes. */
    const val EXIT_SETUP = 2
    const val EXIT_SESSION_REJECTED = 3
    const val EXIT_NOT_OWNED = 8
    const val EXIT_ACTIVATION_REFUSED = 10
}
