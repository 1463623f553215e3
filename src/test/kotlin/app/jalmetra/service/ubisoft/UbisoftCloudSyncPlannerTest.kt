/*
 * Unit tests for UbisoftCloudSyncPlanner and UbisoftSaveFile. decide judges one slot by comparing
 * the local content key and the remote hash with the slot's last-synced state. planPull groups a
 * game's slots into downloads, uploads and conflicts according to the conflict preference. The
 * stamp tests check that an embedded hash leaves both the content key and the hash unchanged.
 */
package app.jalmetra.service.ubisoft

import org.junit.Assert.assertEquals
import org.junit.Test

/** The planner's choices per slot, against the last synced state. */
class UbisoftCloudSyncPlannerTest {
    /**
     * Builds a local slot with content key `key`, 10, an optional stamped hash, the upload name
     * "up-<key>" and the wants flag.
     */
    private fun local(key: String, stamped: String? = null, upload: String = "up-$key", wants: Boolean = false) =
        UbisoftLocalSlot(key, 10, stamped, upload, wants)

    /**
     * The last sync recorded content key "a" and remote hash "H1".
     */
    private val synced = UbisoftSyncedSlot("a", "H1", 10)

    @Test
    fun eachSideIsJudgedAgainstTheLastSync() {
        // The remote "h1" against the synced "H1" still counts as unchanged, so the hash
        // comparison ignores case.
        assertEquals(UbisoftCloudAction.NONE, UbisoftCloudSyncPlanner.decide(local("a"), UbisoftRemoteSlot("h1", 10), synced))
        // The local key "a" is unchanged and the remote hash moved to "H2", so the cloud side
        // wins.
        assertEquals(UbisoftCloudAction.DOWNLOAD, UbisoftCloudSyncPlanner.decide(local("a"), UbisoftRemoteSlot("H2", 10), synced))
        // The local key changed to "b" while the remote still reads "H1", so the local side goes
        // up.
        assertEquals(UbisoftCloudAction.UPLOAD, UbisoftCloudSyncPlanner.decide(local("b"), UbisoftRemoteSlot("H1", 10), synced))
        assertEquals(UbisoftCloudAction.CONFLICT, UbisoftCloudSyncPlanner.decide(local("b"), UbisoftRemoteSlot("H2", 10), synced))
        // Never synced: only a stamp that matches the cloud settles it.
        assertEquals(UbisoftCloudAction.NONE, UbisoftCloudSyncPlanner.decide(local("b", stamped = "H2"), UbisoftRemoteSlot("H2", 10), null))
        assertEquals(UbisoftCloudAction.CONFLICT, UbisoftCloudSyncPlanner.decide(local("b"), UbisoftRemoteSlot("H2", 10), null))
        // Gone from the cloud: an unchanged copy stays, an edited one conflicts.
        assertEquals(UbisoftCloudAction.NONE, UbisoftCloudSyncPlanner.decide(local("a"), null, synced))
        assertEquals(UbisoftCloudAction.CONFLICT, UbisoftCloudSyncPlanner.decide(local("b"), null, synced))
        // A deleted slot with no local copy needs no action, even though the cloud still lists it.
        assertEquals(UbisoftCloudAction.NONE, UbisoftCloudSyncPlanner.decide(null, UbisoftRemoteSlot("H1", 10), null, deleted = true))
    }

    @Test
    fun conflictsFollowThePreference() {
        // Slot 1 changed on both sides; slot 2 changed locally and is gone from the cloud, so both
        // conflict.
        val local = mapOf(1 to local("b"), 2 to local("b"))
        val remote = mapOf(1 to UbisoftRemoteSlot("H2", 10))
        val synced = mapOf(1 to synced, 2 to synced)
        // With NONE both conflicts stay unresolved, in the third set.
        assertEquals(UbisoftCloudPullPlan(emptySet(), emptySet(), setOf(1, 2)), UbisoftCloudSyncPlanner.planPull(local, remote, synced, UbisoftCloudPreference.NONE))
        // REMOTE downloads slot 1; slot 2 has no cloud copy, so it is reported in keptRemoved.
        assertEquals(UbisoftCloudPullPlan(setOf(1), emptySet(), emptySet(), keptRemoved = setOf(2)), UbisoftCloudSyncPlanner.planPull(local, remote, synced, UbisoftCloudPreference.REMOTE))
        // LOCAL uploads both slots and marks them forcedLocal.
        assertEquals(UbisoftCloudPullPlan(emptySet(), setOf(1, 2), emptySet(), forcedLocal = setOf(1, 2)), UbisoftCloudSyncPlanner.planPull(local, remote, synced, UbisoftCloudPreference.LOCAL))
    }

    @Test
    fun aStampLeavesTheContentKeyAndHashAlone() {
        val save = ByteArray(16) + "slot data".toByteArray()
        val stamped = UbisoftSaveFile.stamp(save, UbisoftSaveFile.newHash(save))
        // stampedHash reads back the hash embedded by stamp and gives null for an unstamped save.
        assertEquals(UbisoftSaveFile.newHash(save), UbisoftSaveFile.stampedHash(stamped))
        assertEquals(null, UbisoftSaveFile.stampedHash(save))
        // Stamping changes neither the content key nor newHash, so a stamped file never looks
        // edited.
        assertEquals(UbisoftSaveFile.contentKey(save), UbisoftSaveFile.contentKey(stamped))
        assertEquals(UbisoftSaveFile.newHash(save), UbisoftSaveFile.newHash(stamped))
        // "3.save" maps to slot 3, while "0.save" and the ".upload" name map to no slot.
        assertEquals(listOf(3, null, null), listOf("3.save", "0.save", "3.save.upload").map(UbisoftSaveFile::slotOf))
    }
}
