package app.jalmetra.service.download

/**
 * Callbacks from the native GOG downloader back into Kotlin. The native side
 * calls these methods by name, so the signatures here must match its JNI
 * descriptors exactly:
 *
 *   onProgress(JJIILjava/lang/String;JZ)V   bytesDone, bytesTotal, filesDone,
 *                                            filesTotal, file, fileBytes,
 *                                            verified
 *   onVerifying(Ljava/lang/String;II)V       path, current, total
 *   onBytes(J)V                              bytesFetched
 *   onComplete(ZZZLjava/lang/String;JI)V     success, cancelled, linkExpiry,
 *                                            error, bytesWritten,
 *                                            filesDone
 */
interface NativeGogDownloadListener {
    /**
     * filesDone and filesTotal are Int to match the II in the descriptor, unlike Amazon's Long
     * counts. The file argument may be null.
     */
    fun onProgress(
        bytesDone: Long,
        bytesTotal: Long,
        filesDone: Int,
        filesTotal: Int,
        file: String?,
        fileBytes: Long,
        verified: Boolean,
    )

    /**
     * onVerifying and onBytes are listed in the native descriptors but have empty default bodies,
     * so an implementer may ignore them. Their signatures must still stay unchanged.
     */
    fun onVerifying(path: String, current: Int, total: Int) {}

    /**
     * bytesFetched is reported on its own, apart from the bytesDone total passed to onProgress.
     */
    fun onBytes(bytesFetched: Long) {}

    /**
     * @param success true when the download ran to completion.
     * @param cancelled true when the download was cancelled.
     * @param linkExpiry true when the native downloader reported an expired
     *        download link.
     * @param error error description when the download failed.
     * @param bytesWritten total bytes written to disk.
     * @param filesDone number of files processed.
     */
    fun onComplete(
        success: Boolean,
        cancelled: Boolean,
        linkExpiry: Boolean,
        error: String?,
        bytesWritten: Long,
        filesDone: Int,
    )

    /**
     * Forwarded raw log line from the native downloader.
     */
    fun onLog(line: String)
}
