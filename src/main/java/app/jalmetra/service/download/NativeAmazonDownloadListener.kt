package app.jalmetra.service.download

/**
 * Callbacks from the native Amazon downloader back into Kotlin. The native
 * side calls these methods by name, so the signatures here must match its
 * JNI descriptors exactly:
 *
 *   onProgress(JJJJ)V   bytesDone, bytesTotal, filesDone, filesTotal
 *   onLog(Ljava/lang/String;)V
 *   onComplete(ZLjava/lang/String;J)V   success, error, bytesWritten
 */
interface NativeAmazonDownloadListener {
    /**
     * File counts are Long here, matching the JJJJ descriptor; changing them to Int would break
     * the native method lookup.
     */
    fun onProgress(bytesDone: Long, bytesTotal: Long, filesDone: Long, filesTotal: Long)
    fun onLog(line: String)
    fun onComplete(success: Boolean, error: String?, bytesWritten: Long)
}
