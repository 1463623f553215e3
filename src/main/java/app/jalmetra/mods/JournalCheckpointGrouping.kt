/*
 * Groups deployment journals by the name of their checkpoint, for use with Kotlin Grouping
 * operations such as eachCount.
 */
package app.jalmetra.mods

class JournalCheckpointGrouping(
    private val source: Iterable<ModDeploymentJournal>,
) : Grouping<ModDeploymentJournal, String> {
    override fun sourceIterator(): Iterator<ModDeploymentJournal> = source.iterator()
    override fun keyOf(element: ModDeploymentJournal): String = element.checkpoint.name
}
