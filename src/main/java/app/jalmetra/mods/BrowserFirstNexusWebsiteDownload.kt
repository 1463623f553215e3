/*
 * Holds an app ID string together with a NexusModReference.
 */
package app.jalmetra.mods

internal data class BrowserFirstNexusWebsiteDownload(
    val appId: String,
    val reference: NexusModReference,
)
