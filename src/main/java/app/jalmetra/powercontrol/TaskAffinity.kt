package app.jalmetra.powercontrol

import timber.log.Timber

object TaskAffinity {
    /**
     * Null means no load attempt has been made yet.
     */
    private var libraryLoaded: Boolean? = null

    /**
     * Sets the affinity of [tid] to [mask] through the native library.
     * Returns -1 if the library could not be loaded, otherwise the native result.
     */
    @Synchronized
    fun set(tid: Int, mask: Int): Int {
        // The library load is attempted once; the outcome is cached.
        val loaded = libraryLoaded ?: run {
            // runCatching keeps a load failure from propagating, so it can be cached as false.
            val result = runCatching { System.loadLibrary("gnaffinity") }
            if (result.isFailure) Timber.Forest.tag("PowerManager").w(result.exceptionOrNull(), "libgnaffinity unavailable")
            val ok = result.isSuccess
            libraryLoaded = ok
            ok
        }
        // Skips the native call, which cannot run without the library.
        if (!loaded) return -1
        return nativeSetTaskAffinity(tid, mask)
    }

    @JvmStatic
    private external fun nativeSetTaskAffinity(tid: Int, mask: Int): Int
}
