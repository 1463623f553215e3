/*
 * One page of a paged draft list: its position and half-open index range.
 */
package app.jalmetra.ui.component.dialog

data class PlacementDraftPage(
    val pageIndex: Int,
    val pageCount: Int,
    val startIndex: Int,
    val endIndexExclusive: Int,
)
