/*
 * Key function that ignores its item and always returns null.
 */
package app.jalmetra.ui.component.dialog

private val ArchiveBrowserNullItemKey: (Any?) -> Any? = { null }
