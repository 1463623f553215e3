package app.jalmetra.service.ubisoft

/**
 * Decides, per slot, what a cloud sync pass has to do. Local and remote state are each compared
 * against the last synced state remembered for the slot; anything that cannot be settled that
 * way becomes a conflict rather than a silent overwrite.
 */
internal object UbisoftCloudSyncPlanner {

    /**
     * The single per-slot decision of a pull. `remote` is null when the slot is absent from the
     * entity, `local` is null when the slot is not on disk. `synced` is the state last agreed with
     * the cloud for this slot, or null when none is known. [deleted] keeps a remote-only slot from
     * being downloaded. [recordExists] says whether the remote record exists; with a known synced
     * state and an existing record, a slot missing remotely is only left alone when the local
     * content is unchanged.
     */
    fun decide(
        local: UbisoftLocalSlot?,
        remote: UbisoftRemoteSlot?,
        synced: UbisoftSyncedSlot?,
        deleted: Boolean = false,
        recordExists: Boolean = true,
    ): UbisoftCloudAction = when {
        // Neither side has the slot, so there is nothing to move.
        local == null && remote == null -> UbisoftCloudAction.NONE
        // A slot only in the cloud is fetched unless it is listed as deleted.
        local == null -> if (deleted) UbisoftCloudAction.NONE else UbisoftCloudAction.DOWNLOAD
        remote == null -> when {
            // The cloud lost a slot that was synced before. An unchanged local copy is left alone,
            // and an edited one conflicts. Without a synced state or a record, the local copy is
            // uploaded.
            synced != null && recordExists -> if (synced.contentKey == local.contentKey) {
                UbisoftCloudAction.NONE
            } else {
                UbisoftCloudAction.CONFLICT
            }
            else -> UbisoftCloudAction.UPLOAD
        }
        // Both sides still match the last sync.
        synced != null &&
            synced.remoteHash.equals(remote.hash, ignoreCase = true) &&
            synced.contentKey == local.contentKey -> UbisoftCloudAction.NONE
        // Without a synced state, a local stamp equal to the remote hash means the remote bytes
        // match this local copy; only an explicit upload request pushes it.
        synced == null &&
            local.stampedHash != null &&
            local.stampedHash.equals(remote.hash, ignoreCase = true) -> {
            if (local.wantsUpload) UbisoftCloudAction.UPLOAD else UbisoftCloudAction.NONE
        }
        // The remote hash equals the local upload hash, so the local copy is pushed.
        local.uploadHash.equals(remote.hash, ignoreCase = true) -> UbisoftCloudAction.UPLOAD
        // There is no synced state and the hashes differ, so neither side can be shown to be
        // newer.
        synced == null -> UbisoftCloudAction.CONFLICT
        else -> {
            // Three-way comparison: each side is checked against the synced state on its own.
            val localChanged = synced.contentKey != local.contentKey
            val remoteChanged = !synced.remoteHash.equals(remote.hash, ignoreCase = true)
            when {
                localChanged && remoteChanged -> UbisoftCloudAction.CONFLICT
                remoteChanged -> UbisoftCloudAction.DOWNLOAD
                localChanged -> UbisoftCloudAction.UPLOAD
                else -> UbisoftCloudAction.NONE
            }
        }
    }

    /**
     * Folds per-slot decisions into groups, resolving conflicts by [preference]. `deleted` lists
     * slots that must not be downloaded when only the remote side has them.
     */
    fun planPull(
        local: Map<Int, UbisoftLocalSlot>,
        remote: Map<Int, UbisoftRemoteSlot>,
        synced: Map<Int, UbisoftSyncedSlot>,
        preference: UbisoftCloudPreference,
        deleted: Set<Int> = emptySet(),
        recordExists: Boolean = true,
    ): UbisoftCloudPullPlan {
        val download = linkedSetOf<Int>()
        val upload = linkedSetOf<Int>()
        val conflicts = linkedSetOf<Int>()
        val keptRemoved = linkedSetOf<Int>()
        val forcedLocal = linkedSetOf<Int>()
        (local.keys + remote.keys).sorted().forEach { slot ->
            when (decide(local[slot], remote[slot], synced[slot], slot in deleted, recordExists)) {
                UbisoftCloudAction.NONE -> Unit
                UbisoftCloudAction.DOWNLOAD -> download += slot
                UbisoftCloudAction.UPLOAD -> upload += slot
                UbisoftCloudAction.CONFLICT -> when (preference) {
                    UbisoftCloudPreference.NONE -> conflicts += slot
                    UbisoftCloudPreference.REMOTE -> when {
                        // Preferring the remote side when the cloud has no copy means keeping the
                        // cloud's removal, not downloading.
                        remote.containsKey(slot) -> download += slot
                        else -> keptRemoved += slot
                    }
                    UbisoftCloudPreference.LOCAL -> {
                        // Uploaded, and also reported as forced by the local preference.
                        upload += slot
                        forcedLocal += slot
                    }
                }
            }
        }
        return UbisoftCloudPullPlan(download, upload, conflicts, keptRemoved, forcedLocal)
    }

    /**
     * Every local slot with no synced state or whose content differs from the synced one.
     */
    fun planPush(
        local: Map<Int, UbisoftLocalSlot>,
        synced: Map<Int, UbisoftSyncedSlot>,
    ): Set<Int> = local.keys.sorted().filterTo(linkedSetOf()) { slot ->
        val known = synced[slot]
        // getValue cannot throw here because slot comes from local.keys.
        known == null || known.contentKey != local.getValue(slot).contentKey
    }
}
