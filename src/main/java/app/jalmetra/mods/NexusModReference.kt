package app.jalmetra.mods

/** A reference to a Nexus mod, optionally naming a file and its download authorization. */
data class NexusModReference(
    val gameDomain: String,
    val modId: Long,
    val fileId: Long? = null,
    val downloadAuthorization: NexusDownloadAuthorization? = null,
)
