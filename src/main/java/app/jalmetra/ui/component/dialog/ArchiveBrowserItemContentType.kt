/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package app.jalmetra.ui.component.dialog

private fun ArchiveBrowserItemContentType(
    items: List<Any?>,
    contentType: (Any?) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
