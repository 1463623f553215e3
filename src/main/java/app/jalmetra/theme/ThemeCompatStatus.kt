/*
 * Compatibility outcomes a theme can have, UNVERIFIED when undecided.
 */
package app.jalmetra.theme

enum class ThemeCompatStatus { VERIFIED, INCOMPATIBLE, UNVERIFIED }
