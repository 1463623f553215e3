/*
 * Lets non-coroutine callers get a component's container file by blocking the calling thread until
 * the suspending availability check returns the File.
 */
package app.jalmetra.utils.downloader

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Blocking wrapper around [ContainerFilesDownloader.ensureContainerFileAvailable] for Java callers.
 */
@JvmOverloads
fun ensureContainerFileAvailableBlocking(
    context: Context,
    componentId: String,
    onProgress: ProgressCallback? = null,
): File =
    runBlocking {
        // A null onProgress still produces a lambda, which ignores each progress update.
        ContainerFilesDownloader.ensureContainerFileAvailable(
            context = context,
            componentId = componentId,
            onProgress = { progress -> onProgress?.onProgress(progress) },
        )
    }
