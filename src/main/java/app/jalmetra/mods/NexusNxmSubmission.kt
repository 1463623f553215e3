/*
 * Closed set of nxm submission results, so a `when` over them must cover every case; the failure
 * outcomes carry no data.
 */
package app.jalmetra.mods

internal sealed interface NexusNxmSubmission {
    /**
     * The only outcome that carries an app id alongside the mod reference.
     */
    data class Expected(
        val appId: String,
        val reference: NexusModReference,
    ) : NexusNxmSubmission

    data class BrowserFirst(val reference: NexusModReference) : NexusNxmSubmission

    data object Malformed : NexusNxmSubmission

    data object Expired : NexusNxmSubmission

    data object Replayed : NexusNxmSubmission

    data object AmbiguousTarget : NexusNxmSubmission

    data object NoActiveTarget : NexusNxmSubmission

    data object DeliveryFailed : NexusNxmSubmission
}
