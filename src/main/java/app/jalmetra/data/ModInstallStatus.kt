/*
 * Enumerates the states a mod installation can be recorded in.
 */
package app.jalmetra.data

enum class ModInstallStatus {
    IMPORTING,
    PAUSED,
    READY,
    APPLIED,
    DISABLED,
    CANCELED,
    ERROR,
}
