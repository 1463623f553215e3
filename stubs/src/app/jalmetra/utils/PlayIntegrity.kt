// Stand-in for the app's Play Integrity client, a Google Play service that is not rebuilt here:
// with no Play services on this machine it has no signing certificate to report and produces no
// token, so signed requests fall back to key attestation and then to an unsigned envelope.
package app.jalmetra.utils

object PlayIntegrity {
    val signingCertSha256: String? = null

    suspend fun requestToken(body: ByteArray): String? = null
}
