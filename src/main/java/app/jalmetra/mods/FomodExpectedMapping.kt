/*
 * Pairs a FOMOD file mapping with a placement origin and an ordinal.
 */
package app.jalmetra.mods

data class FomodExpectedMapping(
    val mapping: FomodFileMapping,
    val origin: PlacementOrigin,
    val ordinal: Int,
)
