/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package app.jalmetra.ui.component.dialog

private fun ArchiveBrowserItemKey(
    items: List<Any?>,
    key: (Any?) -> Any,
): (Int) -> Any = { index -> key(items[index]) }
