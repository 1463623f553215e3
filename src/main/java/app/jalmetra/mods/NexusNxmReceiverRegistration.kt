package app.jalmetra.mods

/**
 * Active registration for Nexus website `nxm://` launches.
 *
 * Call `unregister()` once the receiver is no longer needed.
 */
class NexusNxmReceiverRegistration internal constructor(internal val token: Any) {
    /**
     * Removes this registration from the inbox's receivers.
     */
    fun unregister() {
        NexusDownloadLinkInbox.unregisterReceiver(this)
    }
}
