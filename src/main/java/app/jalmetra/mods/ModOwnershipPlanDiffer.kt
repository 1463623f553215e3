/*
 * Compares a previous ownership manifest with a new install plan and labels each placed file as
 * added, moved, changed or unchanged. It then adds stale entries for active old files that the
 * plan no longer covers. Targets match on the same target root plus a case-insensitive relative
 * path. Moves are found by source path. With no manifest, each placed file is added, and a missing
 * target key becomes an empty string.
 */
package app.jalmetra.mods

object ModOwnershipPlanDiffer {
    fun compare(previous: ModOwnershipManifest?, next: ModInstallPlan): ModReconfigurationDiff {
        if (previous == null) {
            return ModReconfigurationDiff(
                next.files.filter { it.status == PlannedFileStatus.PLACED }.map { file ->
                    ModPlanChange(
                        ModPlanChangeType.ADDED,
                        file.sourceRelativePath,
                        null,
                        file.normalizedTargetKey ?: "",
                    )
                },
            )
        }
        // Inactive manifest entries are dropped here, so they can never be reported as moved,
        // changed, unchanged or stale.
        val previousFiles = previous.files.filter { it.active }
        val previousByTarget = previousFiles.associateBy { it.normalizedTargetKey }
        val previousBySource = previousFiles.groupBy { it.sourceRelativePath }
        val placedNext = next.files.filter { it.status == PlannedFileStatus.PLACED }
        // This set holds the old target keys that some placed file lands on again; only the stale
        // filter below reads it.
        val nextTargets = placedNext.mapNotNull { file ->
            previousFiles.firstOrNull {
                it.targetRoot == file.targetRoot &&
                    it.targetRelativePath.equals(file.targetRelativePath, ignoreCase = true)
            }?.normalizedTargetKey
        }.toSet()
        val changes = mutableListOf<ModPlanChange>()
        placedNext.forEach { file ->
            val target = file.normalizedTargetKey ?: ""
            // singleOrNull yields null when the source owned two or more active targets, so such a
            // source is never reported as moved.
            val movedFrom = previousBySource[file.sourceRelativePath]?.singleOrNull()
            // Searches the values of the key map, where associateBy keeps the last entry for a
            // repeated key.
            val previousAtTarget = previousByTarget.values.firstOrNull {
                it.targetRoot == file.targetRoot &&
                    it.targetRelativePath.equals(file.targetRelativePath, ignoreCase = true)
            }
            // Example: a.pak was at mods/x and is now planned for the empty mods/y, so it is MOVED
            // from x's key to y. If b.pak had owned mods/y, it would be CHANGED instead.
            changes += when {
                movedFrom != null && previousAtTarget == null -> ModPlanChange(
                    ModPlanChangeType.MOVED,
                    file.sourceRelativePath,
                    movedFrom.normalizedTargetKey,
                    target,
                )
                previousAtTarget != null && previousAtTarget.sourceRelativePath != file.sourceRelativePath -> ModPlanChange(
                    ModPlanChangeType.CHANGED,
                    file.sourceRelativePath,
                    previousAtTarget.normalizedTargetKey,
                    target,
                )
                previousAtTarget != null -> ModPlanChange(
                    ModPlanChangeType.UNCHANGED,
                    file.sourceRelativePath,
                    previousAtTarget.normalizedTargetKey,
                    target,
                )
                else -> ModPlanChange(ModPlanChangeType.ADDED, file.sourceRelativePath, null, target)
            }
        }
        // Previously owned files whose target and source are both absent from the new plan are stale.
        previousFiles.filter { old ->
            old.normalizedTargetKey !in nextTargets &&
                placedNext.none {
                    // An old file is stale only if its source also appears nowhere in the placed
                    // files.
                    it.targetRoot == old.targetRoot &&
                        it.targetRelativePath.equals(old.targetRelativePath, ignoreCase = true)
                } &&
                placedNext.none { old.sourceRelativePath == it.sourceRelativePath }
        }.forEach { old ->
            changes += ModPlanChange(
                ModPlanChangeType.STALE,
                old.sourceRelativePath,
                old.normalizedTargetKey,
            )
        }
        return ModReconfigurationDiff(changes)
    }
}
