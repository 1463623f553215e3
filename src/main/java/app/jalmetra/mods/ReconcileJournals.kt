/*
 * Hands reconciliation of the ownership root's journals straight to ModDeploymentJournalStore.
 */
package app.jalmetra.mods

import java.io.File

fun NexusModManager.reconcileJournals(ownershipRoot: File): List<ModDeploymentJournal> =
    ModDeploymentJournalStore.reconcile(ownershipRoot)
