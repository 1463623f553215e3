/*
 * Pairs a flag name with a string value, both kept as text.
 */
package app.jalmetra.mods

data class FomodFlagDependency(val flag: String, val value: String)
