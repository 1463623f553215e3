package app.jalmetra.service.download

/**
 * Callbacks from the native Steam downloader back into Kotlin. The native
 * side calls these methods by name, so the signatures here must match its
 * JNI descriptors exactly:
 *
 *   onProgress(IJJIIZ)V    depotId, depotDone, depotTotal, depotsDone, depotsTotal, verifying
 *   onComplete(ZLjava/lang/String;JII)V    success, error, bytesWritten, depotsCompleted, depotsSkipped
 *   getCdnAuthToken(ILjava/lang/String;)Ljava/lang/String;   depotId, host
 *
 * `refreshManifestRequestCode(depotId, manifestId)` returns a manifest
 * request code, and `getCdnAuthToken(depotId, host)` returns a CDN auth
 * token for the given host, or null.
 */
interface NativeSteamDownloadListener {
    /**
     * The byte values cover the single depot depotId, while depotsDone and depotsTotal count whole
     * depots.
     */
    fun onProgress(depotId: Int, depotDone: Long, depotTotal: Long, depotsDone: Int, depotsTotal: Int, verifying: Boolean)
    fun onVerifying(path: String, current: Int, total: Int) {}
    /**
     * This has no default body, so every implementer must return a request code.
     */
    fun refreshManifestRequestCode(depotId: Int, manifestId: Long): Long
    /**
     * Returning null, the default, supplies no token for that host.
     */
    fun getCdnAuthToken(depotId: Int, host: String): String? = null
    fun onComplete(success: Boolean, error: String?, bytesWritten: Long, depotsCompleted: Int, depotsSkipped: Int)
}
