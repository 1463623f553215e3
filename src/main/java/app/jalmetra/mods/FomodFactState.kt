/*
 * Three-valued truth state, with UNKNOWN alongside TRUE and FALSE.
 */
package app.jalmetra.mods

enum class FomodFactState { TRUE, FALSE, UNKNOWN }
