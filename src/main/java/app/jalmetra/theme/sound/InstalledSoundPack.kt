/*
 * Holds one installed sound pack's identity, display details, music flag and sound count.
 */
package app.jalmetra.theme.sound

data class InstalledSoundPack(
    val id: String,
    val name: String,
    val author: String? = null,
    val version: String? = null,
    val description: String? = null,
    val isMusic: Boolean = false,
    val soundCount: Int = 0,
)
