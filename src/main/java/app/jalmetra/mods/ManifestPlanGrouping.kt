/*
 * Groups ownership manifests by producer id and version joined with an at sign. For example,
 * producer x at version 2 gets the key x@2.
 */
package app.jalmetra.mods

class ManifestPlanGrouping(
    private val source: Iterable<ModOwnershipManifest>,
) : Grouping<ModOwnershipManifest, String> {
    override fun sourceIterator(): Iterator<ModOwnershipManifest> = source.iterator()
    override fun keyOf(element: ModOwnershipManifest): String =
        "${element.planProducerId}@${element.planProducerVersion}"
}
