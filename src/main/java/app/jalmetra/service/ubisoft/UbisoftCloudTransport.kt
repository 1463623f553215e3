package app.jalmetra.service.ubisoft

import java.io.Closeable

/**
 * Access to the Ubisoft cloud save storage.
 */
interface UbisoftCloudTransport : Closeable {

    /** The cloud entity for [uplayId]. */
    fun entity(uplayId: Long): UbisoftCloudEntity?

    /** The products owned by the signed-in user. */
    fun ownedProducts(): List<UbisoftOwnedProduct>

    /** Downloads [filenames] for [uplayId], keyed by file name. */
    fun download(uplayId: Long, filenames: List<String>): Map<String, ByteArray>

    /** Uploads [files], keyed by file name, for [uplayId]. */
    fun upload(uplayId: Long, productId: Long?, files: Map<String, ByteArray>)

    /**
     * Writes the entity record that lists [slots], given the [previous] record if there is one.
     */
    fun writeEntity(
        uplayId: Long,
        previous: UbisoftCloudEntity?,
        slots: List<UbisoftCloudSlot>,
        timestampSeconds: Long,
        pcName: String,
    ): UbisoftCloudEntity

}
