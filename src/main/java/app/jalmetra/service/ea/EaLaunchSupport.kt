package app.jalmetra.service.ea

import android.content.Context
import app.jalmetra.R
import app.jalmetra.ui.screen.auth.StoreSignInActivity
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/**
 * EA's side of a Steam game's launch: an EA title (one that ships EA's installer data) gets its
 * licence before it starts, and its LSX server on the loopback for the session.
 */
object EaLaunchSupport {
    /** The content ids that EA's installer data in [gameDir] lists, primary first; empty for none. */
    private fun contentIds(gameDir: File): List<String> {
        val data = File(gameDir, "__Installer/installerdata.xml").takeIf { it.isFile } ?: return emptyList()
        val ids = runCatching { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getElementsByTagName("contentID") }.getOrNull()
            ?: return emptyList()
        return (0 until ids.length).map { ids.item(it).textContent.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    fun isEaTitle(gameId: Int, gameDir: File): Boolean = contentIds(gameDir).isNotEmpty()

    /**
     * The licence step, then the session's LSX server for the EA title in [gameDir]; throws why the
     * game can't start. With no stored account, EA's sign-in page opens first. When EA refuses every content id, the user is sent to link Steam on EA's
     * connections page, and the step runs again once the page closes.
     */
    suspend fun start(context: Context, gameDir: File): EaLsxServer {
        val ids = contentIds(gameDir)
        val session = EaLaunchSession(context, ids.first(), ids)
        if (EaAuthManager.load(context) == null && !StoreSignInActivity.open(context, StoreSignInActivity.EA)) error(context.getString(R.string.ea_login_failed))
        val creds = EaAuthManager.launchCredentials(context) ?: error("Not signed in to EA")
        val server = EaLsxServer(session, session.contentId)
        try {
            val machineHash = server.getMachineHash(session).ifEmpty { "1" }
            try {
                resolveLicense(session, creds, machineHash)
            } catch (unlinked: IllegalStateException) {
                EaSteamLinkGate.open(context)
                resolveLicense(session, creds, machineHash)
            }
        } catch (e: Throwable) {
            server.close()
            throw e
        }
        return server
    }
}
