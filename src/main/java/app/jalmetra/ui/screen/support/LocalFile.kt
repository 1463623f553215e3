package app.jalmetra.ui.screen.support

import app.jalmetra.api.SupportFilesRequest
import java.io.File

/**
 * One item of a support files request, with its resolved local file and size. Listed items are only
 * named; the others are uploaded when the file exists and fits the item's size limit.
 */
internal data class LocalFile(val item: SupportFilesRequest.Item, val file: File?, val size: Long?) {
    /**
     * Listed items are never too large. Size 2048 with maxBytes 1024 is too large, and an unknown
     * size is not.
     */
    val tooLarge: Boolean get() = !item.list && size != null && size > item.maxBytes
    val uploadable: Boolean get() = !item.list && file != null && size != null && !tooLarge
    val listable: Boolean get() = item.list && file != null
}
