package app.jalmetra.service.ea

import android.content.Context
import app.jalmetra.Crypto
import java.io.File

/** The signed-in EA account, as a game launch stores it (sealed by [Crypto]). */
data class EaCredentials(val userId: String, val displayName: String)

/** Keeps the EA account's stored sign-in: its name for Settings › Accounts, and sign-out. */
object EaAuthManager {
    private fun credentialsFile(context: Context): File = File(context.filesDir, "ea_credentials.enc")

    fun load(context: Context): EaCredentials? =
        Crypto.readSealedJson(credentialsFile(context))?.let { EaCredentials(it.optString("user_id"), it.optString("display_name")) }

    /** Falls back to the user id when the account has no name. */
    fun displayName(context: Context): String? = load(context)?.let { it.displayName.ifEmpty { it.userId } }

    fun logout(context: Context) {
        credentialsFile(context).delete()
    }
}
