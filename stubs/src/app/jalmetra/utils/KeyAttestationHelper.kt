// Stand-in for the app's hardware key attestation (the device's keystore), which is not rebuilt
// here: there is no attested key on this machine, so it gives no nonce and no certificate chain.
package app.jalmetra.utils

object KeyAttestationHelper {
    fun getAttestationFields(baseUrl: String): Pair<String, List<String>>? = null
}
