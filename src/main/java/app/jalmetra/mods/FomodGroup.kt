/*
 * Named plugin group whose selection cardinality is given by its FomodGroupType.
 */
package app.jalmetra.mods

data class FomodGroup(
    val name: String,
    val type: FomodGroupType,
    val plugins: List<FomodPlugin>,
)
