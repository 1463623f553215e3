package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.data.DownloadInfo
import java.io.File
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Installs the given bonus-DLC plans into [installDir].
 *
 *  - Reapply plans reuse the file list recorded in the DLC's "applied" file.
 *  - Other plans download every file of every item into the DLC directory,
 *    then record the applied file names and language.
 *
 * Stops with a failure as soon as the download is no longer active or a file
 * download fails.
 */
internal suspend fun installBonusDlc(
    plans: List<GOGBonusDlcInstaller.Plan>,
    downloadInfo: DownloadInfo,
    installDir: File,
    context: Context,
): Result<Unit> {
    return try {
        for (plan in plans) {
            // Checked before each plan, so once inactive no further plan is started.
            if (!downloadInfo.isActive()) {
                return Result.failure(Exception("Download cancelled"))
            }
            val dlcDir = GOGBonusDlcInstaller.dlcDir(installDir, plan.dlcId)
            dlcDir.mkdirs()

            val filenames: List<String> = if (plan.reapplyOnly) {
                // A missing "applied" file throws here and becomes a failure Result below; blank
                // lines are dropped.
                File(dlcDir, "applied").readLines().filter { it.isNotBlank() }
            } else {
                val names = mutableListOf<String>()
                for (item in plan.items) {
                    // With three files the second shows " (2/3)"; a lone file gets no suffix.
                    item.files.forEachIndexed { idx, file ->
                        val suffix = if (item.files.size > 1) {
                            " (${idx + 1}/${item.files.size})"
                        } else ""
                        downloadInfo.updateStatusMessage(
                            "Downloading ${plan.title}$suffix...",
                        )
                        val downloaded = GOGBonusDlcInstaller
                            .downloadFile(context, dlcDir, file, downloadInfo)
                            .getOrElse { return Result.failure(it) }
                        names.add(downloaded.name)
                    }
                }
                names
            }

            downloadInfo.updateStatusMessage("Applying ${plan.title}...")
            GOGBonusDlcInstaller.applyFiles(installDir, dlcDir, filenames, downloadInfo)

            // Written only after applyFiles returns, so files of a failed apply are not recorded.
            if (!plan.reapplyOnly) {
                File(dlcDir, "applied").writeText(filenames.joinToString("\n"))
                File(dlcDir, "applied_language").writeText(plan.language)
            }
            Timber.tag("GOG").i(
                "Applied DLC ${plan.dlcId}: ${filenames.joinToString()}",
            )
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a failure Result.
        throw e
    } catch (e: Exception) {
        Timber.tag("GOG").e(e, "Bonus DLC install failed: ${e.message}")
        Result.failure(e)
    }
}
