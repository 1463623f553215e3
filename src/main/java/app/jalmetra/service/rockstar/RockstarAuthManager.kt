package app.jalmetra.service.rockstar

import android.content.Context
import app.jalmetra.Crypto
import java.io.File

/** Keeps the Rockstar account's stored sign-in (sealed by [Crypto]): its nickname for Settings › Accounts, and sign-out. */
object RockstarAuthManager {
    private fun credentialsFile(context: Context): File = File(context.filesDir, "rockstar_credentials.enc")

    fun load(context: Context): RockstarCredentials? =
        Crypto.readSealedJson(credentialsFile(context))?.let { json ->
            RockstarCredentials(
                scAuthToken = json.optString("sc_auth_token"),
                obtainedAt = json.optLong("obtained_at"),
                nickname = json.optString("nickname"),
                rockstarId = json.optString("rockstar_id"),
                loginGuid = json.optString("login_guid"),
                rememberedMachineToken = json.optString("remembered_machine_token"),
                launcherTicket = json.optString("launcher_ticket"),
            )
        }

    /** Falls back to the Rockstar id when the account has no nickname. */
    fun nickname(context: Context): String? = load(context)?.let { it.nickname.ifEmpty { it.rockstarId } }

    fun logout(context: Context) {
        credentialsFile(context).delete()
    }
}
