/*
 * Imports a locally chosen mod (one archive, a set of files or a folder) for one install id and
 * records each stage in ModDao. importModCoroutine validates the request, claims the id in
 * ModDownloadRegistry, writes an IMPORTING row and copies the source into cache staging paths. It
 * then, under a shared mutex, rejects duplicates and extracts or registers the content. Canceled,
 * out-of-memory and general failures write a terminal row through recordTerminal, and the registry
 * claim is released in a finally block on every exit after a successful start.
 */
package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.db.dao.ModDao
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

/**
 * Writes the closing row for a failed or canceled import, built by
 * NexusImportState.terminalInstall from the active row and the previous install that can be
 * restored, with an empty download name.
 */
private suspend fun recordTerminal(
    dao: ModDao,
    activeImport: ModInstall,
    restorablePreviousInstall: ModInstall?,
    status: ModInstallStatus,
    message: String,
) {
    dao.upsertInstall(
        NexusImportState.terminalInstall(
            activeInstall = activeImport,
            activeDownloadName = "",
            status = status,
            message = message,
            previousInstall = restorablePreviousInstall,
        ),
    )
}

internal suspend fun importModCoroutine(
    context: Context,
    request: LocalModImportRequest,
    sourceUris: List<Uri>,
    onDetailedProgress: (ModImportProgress) -> Unit,
): ModInstall {
    val importContext = coroutineContext
    // Checks both coroutine cancellation and LocalModImporter.checkCanceled for this install id.
    // It is passed into the copy and pipeline steps so they can stop partway, and it ends in Unit
    // so its type is () -> Unit.
    val ensureNotCanceled = {
        importContext.ensureActive()
        LocalModImporter.checkCanceled(context, request.installId)
        Unit
    }
    // Validation runs before the registry claim, so a rejected request leaves nothing for finish
    // to release.
    val normalizedSourceUris = LocalModImporter.validateImportRequest(context, request, sourceUris, false)
    // Only STARTED continues. From here on, the finally block releases the id however the call
    // ends.
    when (ModDownloadRegistry.tryStart(request.installId, request.appId, request.modName)) {
        ModImportStartResult.CANCELED_BEFORE_START -> throw ModImportCanceledException(
            context.getString(R.string.nexus_import_canceled),
        )
        ModImportStartResult.ALREADY_ACTIVE -> throw IOException(
            context.getString(R.string.local_mod_already_importing),
        )
        ModImportStartResult.STARTED -> Unit
    }
    return try {
        val dao = NexusModManager.dao(context)
        val cacheRoot = NexusModManager.cacheRoot(context, request.appId)
        val downloadDir = File(cacheRoot, "archives").apply { mkdirs() }
        // Prefixing the install id keeps archives of different installs apart even when their
        // source names match. The copy is written to a ".part" sibling.
        val archiveFile = File(downloadDir, LocalModImporter.safeFileName("${request.installId}_${request.sourceName}"))
        val stagedArchive = File(downloadDir, "${archiveFile.name}.part")
        val extractDir = File(cacheRoot, "extracted/${request.installId}")
        val stagingDir = File(cacheRoot, "extracted/${request.installId}.tmp")
        val previousInstall = dao.getInstall(request.installId)
        if (!LocalModImporter.isCompatibleExistingInstall(previousInstall, request)) {
            throw IOException(context.getString(R.string.local_mod_invalid_request))
        }
        // With no new URIs, the import can only resume from an earlier row, so without one the
        // user must reselect the source.
        if (normalizedSourceUris.isEmpty() && previousInstall == null) {
            throw LocalModSourceRequiredException(context.getString(R.string.local_mod_reselect))
        }
        // For ARCHIVE this is the staged file's length, kept only if hasCompletedDownload accepts
        // it for the previous row. For FILES and FOLDER it comes from recovering an interrupted
        // promotion of the staging directory.
        val orphanedCompletedDownload = when (request.sourceType) {
            LocalModSourceType.ARCHIVE -> stagedArchive.length().takeIf {
                NexusImportState.hasCompletedDownload(previousInstall, it)
            }
            LocalModSourceType.FILES,
            LocalModSourceType.FOLDER,
            -> LocalModImporter.recoverInterruptedPromotion(context, previousInstall, stagingDir, extractDir)
        }
        val restorablePreviousInstall = NexusModManager.restorePreviousLocalInstall(
            context,
            previousInstall,
            context.getString(R.string.local_mod_import_failed),
        )
        // The enabled flag comes from the restorable previous install, defaulting to true.
        // createdAt is preserved from any previous row, and archivePath is set only for ARCHIVE.
        var activeImport = ModInstall(
            installId = request.installId,
            appId = request.appId,
            source = request.sourceType.installSource.name,
            modName = request.modName.trim(),
            fileName = request.sourceName,
            version = request.version.trim(),
            sizeBytes = request.sizeBytes,
            extractedPath = extractDir.absolutePath,
            enabled = restorablePreviousInstall?.enabled ?: true,
            archivePath = archiveFile.absolutePath.takeIf { request.sourceType == LocalModSourceType.ARCHIVE }.orEmpty(),
            status = "IMPORTING",
            createdAt = previousInstall?.createdAt ?: System.currentTimeMillis(),
            metadataJson = NexusImportState.importMetadata(
                downloadName = "",
                previousInstall = restorablePreviousInstall,
            ),
            archiveSha256 = previousInstall?.archiveSha256 ?: "",
        )
        // Holds the row before it is marked downloaded, so a fresh archive copy can fall back to
        // it.
        val importWithoutDownload = activeImport
        if (orphanedCompletedDownload != null) {
            activeImport = NexusImportState.markDownloadComplete(activeImport, orphanedCompletedDownload)
        }
        // Stored before any copying, so the install shows as IMPORTING while the work runs.
        dao.upsertInstall(activeImport)
        // A staged archive is kept on failure only while it holds a complete copy.
        var archiveSnapshotComplete =
            request.sourceType == LocalModSourceType.ARCHIVE && orphanedCompletedDownload != null
        try {
            ensureNotCanceled()
            // Null when no new URIs were given. The import then depends on the earlier completed
            // download, or it fails at the reselect check below.
            val copiedImport = if (normalizedSourceUris.isEmpty()) {
                null
            } else {
                when (request.sourceType) {
                    LocalModSourceType.ARCHIVE -> {
                        // The old staged file is removed and the flag cleared before copying, so a
                        // failed copy is never kept as complete.
                        stagedArchive.delete()
                        archiveSnapshotComplete = false
                        activeImport = importWithoutDownload
                        // single() throws if more than one URI was given, and the generic catch
                        // turns that into an ERROR row.
                        LocalModImporter.copyArchive(
                            context,
                            request,
                            normalizedSourceUris.single(),
                            stagedArchive,
                            onDetailedProgress,
                            ensureNotCanceled,
                        )
                    }
                    LocalModSourceType.FILES,
                    LocalModSourceType.FOLDER,
                    -> {
                        LocalModImporter.copyContentSnapshot(
                            context,
                            request,
                            normalizedSourceUris,
                            stagingDir,
                            onDetailedProgress,
                            ensureNotCanceled,
                        )
                    }
                }
            }
            // Size and fingerprint are taken from what was actually copied. Only an ARCHIVE copy
            // marks the snapshot complete, which lets a later failure keep the ".part" file.
            if (copiedImport != null) {
                activeImport = activeImport.copy(
                    sizeBytes = copiedImport.copiedBytes,
                    updatedAt = System.currentTimeMillis(),
                    archiveSha256 = copiedImport.fingerprint,
                )
                activeImport = NexusImportState.markDownloadComplete(activeImport, copiedImport.copiedBytes)
                dao.upsertInstall(activeImport)
                archiveSnapshotComplete = request.sourceType == LocalModSourceType.ARCHIVE
            } else if (orphanedCompletedDownload == null) {
                throw LocalModSourceRequiredException(context.getString(R.string.local_mod_reselect))
            }
            ensureNotCanceled()
            // The duplicate check and the registration run under one mutex, so imports cannot both
            // pass the check before either one registers. Cancellation is checked again after the
            // lock is acquired, since waiting for it may take time.
            LocalModImporter.contentRegistrationMutex.withLock {
                ensureNotCanceled()
                LocalModImporter.rejectDuplicate(
                    dao,
                    activeImport,
                    restorablePreviousInstall,
                    stagedArchive,
                    stagingDir,
                )
                ensureNotCanceled()
                when (request.sourceType) {
                    LocalModSourceType.ARCHIVE -> LocalModImportPipeline.extractAndRegister(
                        context,
                        activeImport,
                        stagedArchive,
                        extractDir,
                        stagingDir,
                        onDetailedProgress,
                        ensureNotCanceled,
                    )
                    LocalModSourceType.FILES,
                    LocalModSourceType.FOLDER,
                    -> LocalModImportPipeline.registerStagedContent(
                        context,
                        activeImport,
                        stagingDir,
                        extractDir,
                        ensureNotCanceled,
                    )
                }
            }
        } catch (error: ModImportCanceledException) {
            // A cancel always removes both staged copies, even a complete archive, then records
            // CANCELED and rethrows.
            stagingDir.deleteRecursively()
            stagedArchive.delete()
            recordTerminal(
                dao,
                activeImport,
                restorablePreviousInstall,
                ModInstallStatus.CANCELED,
                error.message ?: context.getString(R.string.nexus_import_canceled),
            )
            throw error
        } catch (error: OutOfMemoryError) {
            // OutOfMemoryError is not an Exception, so it needs its own catch. It is wrapped as an
            // IOException carrying the memory message, and the staged archive is left in place.
            stagingDir.deleteRecursively()
            val failure = IOException(context.getString(R.string.nexus_archive_memory_error), error)
            recordTerminal(
                dao,
                activeImport,
                restorablePreviousInstall,
                ModInstallStatus.ERROR,
                failure.message ?: "",
            )
            throw failure
        } catch (error: DuplicateLocalModContentException) {
            // Duplicates propagate with no cleanup or terminal row here.
            throw error
        } catch (error: CancellationException) {
            // Coroutine cancellation is rethrown before the generic catch, so it is never recorded
            // as an ERROR.
            throw error
        } catch (error: Exception) {
            stagingDir.deleteRecursively()
            // The archive survives only if the source is ARCHIVE, its copy completed, and the
            // error is not one that requires discarding it. For example, a finished copy followed
            // by an extraction error that is not discarded keeps the ".part" file for a later call
            // without URIs.
            if (request.sourceType != LocalModSourceType.ARCHIVE ||
                !archiveSnapshotComplete ||
                LocalModImporter.shouldDiscardStagedArchive(error)
            ) {
                stagedArchive.delete()
            }
            val message = NexusImportState.userMessage(
                error,
                context.getString(R.string.local_mod_import_failed),
            )
            recordTerminal(
                dao,
                activeImport,
                restorablePreviousInstall,
                ModInstallStatus.ERROR,
                message,
            )
            // The error is rethrown as an IOException carrying the same user message that was
            // stored in the row.
            throw IOException(message, error)
        }
    } finally {
        ModDownloadRegistry.finish(request.installId)
    }
}
