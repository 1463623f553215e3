package app.jalmetra.api

/**
 * Support's request for some of a game's files ([id] names it in its conversation): each item is
 * a path under one of the game's roots, [Item.root] `install` (the game's folder) or `home` (the
 * Windows user's home in its container). A [Item.list] item asks for a folder's listing only; a
 * file over [Item.maxBytes] isn't sent.
 */
data class SupportFilesRequest(val id: String, val items: List<Item>) {
    data class Item(val root: String, val path: String, val list: Boolean, val maxBytes: Long)
}
