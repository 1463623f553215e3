/*
 * Pairs a manifest request code with the candidate app it came from.
 */
package app.jalmetra.service.download

/**
 * from is set only with a non-zero code; otherwise code is 0 or null.
 */
data class ManifestRequestCode(val code: Long?, val from: Int?)
