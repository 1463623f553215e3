package app.jalmetra.service.download

import kotlin.jvm.internal.Ref

private class NativeDownloadCancellation(
    private val handle: Ref.LongRef,
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // Reads handle.element only when invoked, so a handle set after construction is still
        // cancelled.
        NativeSteamDownload.cancel(handle.element)
    }
}
