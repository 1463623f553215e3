/*
 * Groups a pull plan's Int sets by outcome; keptRemoved and forcedLocal default to empty.
 */
package app.jalmetra.service.ubisoft

/** Result of planning a cloud-save pull. */
data class UbisoftCloudPullPlan(
  val download: Set<Int>,
  val upload: Set<Int>,
  val conflicts: Set<Int>,
  val keptRemoved: Set<Int> = emptySet(),
  val forcedLocal: Set<Int> = emptySet(),
) {
  /**
   * True only when conflicts is non-empty; the other sets don't affect it.
   */
  val conflict: Boolean get() = conflicts.isNotEmpty()
}
