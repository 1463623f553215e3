/*
 * Builds its screen in code as two parts: an update line (status text, progress bar, one action
 * button) and a list area (notice text plus rows), with three buttons that fill the list. Each
 * operation runs in lifecycleScope and reports through status or notice, so results reach the
 * views in whatever order the operations finish. State crosses calls in two places: checkUpdate
 * stores its result in update for startDownload, and pickPatchFor stores the target in patchTarget
 * for the picker's callback. fetchCatalog and showInstalled both clear list before filling it
 * through row, so one listing replaces the other.
 */
package app.jalmetra.xupermax

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.jalmetra.R
import app.jalmetra.service.SteamService
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.utils.UpdateInfo
import app.jalmetra.utils.UpdateInstaller
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The import activity, opened from home's menu. On opening it checks for a newer release of the app
 * ([checkForUpdate]; Download fetches it with its progress ([downloadUpdate]) and hands it to
 * Android's installer) and lists the app's catalog: Steam titles to take into the library and
 * independent game packages to install. A game folder on the device imports as a Steam title or a
 * custom game, and the installed Steam games take and give back config patches ([PatchCore]).
 */
class ImportActivity : ComponentActivity() {
    /**
     * Shared by the update download and package installs: each resets it to 0, shows it on a 0 to
     * 100 scale and hides it again when done.
     */
    lateinit var progressBar: ProgressBar
    private lateinit var status: TextView
    private lateinit var action: Button
    /**
     * The last check's result: null before the first check finishes or after a failed one, and
     * while it is null startDownload does nothing.
     */
    private var update: UpdateInfo? = null
    private lateinit var notice: TextView
    private lateinit var list: LinearLayout

    /** What a picked patch does, to which installed game's folder: apply (true) or restore. */
    private var patchTarget: Pair<File, Boolean>? = null

    /**
     * A cancelled picker gives a null uri and nothing happens; a null from folderOf is skipped the
     * same way.
     */
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let(CustomGameScanner::folderOf)?.let(::importFolder)
    }

    /**
     * The picker answers later, so the folder and mode come from patchTarget, set just before
     * launch; with no target, or a cancelled pick, nothing happens.
     */
    private val pickPatch = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val (root, apply) = patchTarget ?: return@registerForActivityResult
        if (uri != null) patch(uri, root, apply)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 24 dp in pixels, truncated: at density 2.75 that is 66 px.
        val padding = (24 * resources.displayMetrics.density).toInt()
        status = TextView(this)
        // The horizontal style gives a determinate bar; max 100 matches the percent values that
        // feed it.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }
        // Stays hidden until offer gives it a label and a handler.
        action = Button(this).apply { visibility = View.GONE }
        notice = TextView(this)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply {
            addView(LinearLayout(this@ImportActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                addView(status)
                addView(progressBar)
                addView(action)
                addView(LinearLayout(this@ImportActivity).apply {
                    addView(button(R.string.xupermax_gaming_catalog, FetchCatalogAction(this@ImportActivity)))
                    addView(button(R.string.xupermax_installed, ShowInstalledAction(this@ImportActivity)))
                    // Null opens the folder picker with no starting location.
                    addView(button(R.string.xupermax_gaming_import_folder) { pickFolder.launch(null) })
                })
                addView(notice)
                addView(list)
            })
        })
        // Both only launch coroutines, so the update check and the catalog fetch run concurrently.
        checkUpdate()
        fetchCatalog()
    }

    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply {
        text = getString(label)
        setOnClickListener { onClick() }
    }

    /** One line of the list: [name] and its actions' buttons. */
    private fun row(name: String, vararg actions: Pair<Int, () -> Unit>) = list.addView(LinearLayout(this).apply {
        // Zero width with weight 1 lets the name take the leftover width while the buttons keep
        // their own; -2 is wrap-content height.
        addView(TextView(this@ImportActivity).apply { text = name }, LinearLayout.LayoutParams(0, -2, 1f))
        actions.forEach { (label, onClick) -> addView(button(label, onClick)) }
    })

    /** Lists the catalog's Steam titles and independent packages by name. */
    fun fetchCatalog() {
        // Cleared before loading so no rows of the previous listing stay while this one loads.
        list.removeAllViews()
        notice.text = getString(R.string.xupermax_steam_checking_access)
        lifecycleScope.launch {
            // Both sources sit in one runCatching: if either fetch fails, nothing is listed and
            // only the failure notice shows. Each entry pairs a name with one (label, action)
            // button.
            val entries = runCatching {
                SteamService.catalogGames().map { game -> game.name to (R.string.xupermax_add to { openGame(game.id) }) } +
                    IndependentGamePackage.fetchCatalog().map { p -> p.name to (R.string.xupermax_install to { ConfirmIndependentInstallAction(this@ImportActivity)(p) }) }
            }.getOrElse {
                notice.text = getString(R.string.xupermax_catalog_failed)
                return@launch
            }
            notice.text = getString(R.string.xupermax_gaming_catalog)
            // Steam titles and packages are merged into one list sorted with
            // PairFirstNameComparator, each becoming a row with its single button.
            entries.sortedWith(PairFirstNameComparator()).forEach { (name, action) -> row(name, action) }
        }
    }

    private fun openGame(id: Int) {
        notice.text = getString(R.string.xupermax_steam_checking_access)
        lifecycleScope.launch {
            val game = openSteamGame(id)
            // Added only when the catalog grants PLAY and an app came back; a null result or any
            // other access shows the not-visible message.
            notice.text = if (game?.access == SteamService.CatalogAccess.PLAY && game.app != null) getString(R.string.xupermax_added, game.app.name) else getString(R.string.xupermax_gaming_game_not_visible)
        }
    }

    /** Lists the installed Steam games the catalog lets play, each with its config patch's apply and restore. */
    fun showInstalled() {
        list.removeAllViews()
        notice.text = getString(R.string.xupermax_installed)
        lifecycleScope.launch {
            // Each row captures its own root, built from that app's id, so both buttons act on
            // that game's folder.
            installedSteamApps().sortedWith(SteamAppNameComparator()).forEach { app ->
                val root = File(SteamService.getAppDirPath(app.id))
                row(
                    app.name,
                    R.string.xupermax_patch_apply to { pickPatchFor(root, apply = true) },
                    R.string.xupermax_patch_restore to { pickPatchFor(root, apply = false) },
                )
            }
        }
    }

    private fun pickPatchFor(root: File, apply: Boolean) {
        patchTarget = root to apply
        // The picker offers only zip documents.
        pickPatch.launch(arrayOf("application/zip"))
    }

    private fun patch(uri: Uri, root: File, apply: Boolean) = lifecycleScope.launch {
        // Reading and applying run on the IO dispatcher; the success text is built after
        // withContext returns. Any exception, including the one a null stream raises at the !!
        // below, becomes the failure text with its message.
        notice.text = runCatching {
            withContext(Dispatchers.IO) {
                val patch = contentResolver.openInputStream(uri)!!.use(PatchCore::read)
                if (apply) PatchCore.apply(root, patch) else PatchCore.restore(root, patch)
            }
            getString(if (apply) R.string.xupermax_patch_applied else R.string.xupermax_patch_restored)
        }.getOrElse { getString(R.string.xupermax_failed, it.message) }
    }

    /** Offers [folder] for import when it holds a game. */
    fun importFolder(folder: File) = lifecycleScope.launch {
        // inspect runs on IO; a folder with no game shows the notice, and a found one goes to
        // ConfirmImportAction.
        ImportCore.inspect(folder)?.let(ConfirmImportAction(this@ImportActivity)) ?: run { notice.text = getString(R.string.xupermax_no_game) }
    }

    /** Asks before [result] joins the library. */
    fun confirmImport(result: ImportCore.Result) {
        AlertDialog.Builder(this).setTitle(result.name).setMessage(result.folder.path)
            .setPositiveButton(R.string.xupermax_gaming_import) { _, _ ->
                lifecycleScope.launch {
                    // import reports false when the game can't be added, which shows the same
                    // no-game message.
                    notice.text = if (ImportCore.import(result)) getString(R.string.xupermax_added, result.name) else getString(R.string.xupermax_no_game)
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Asks before [package_] downloads, then installs it with its progress. */
    fun confirmIndependentInstall(package_: IndependentGamePackage) {
        AlertDialog.Builder(this).setTitle(package_.name)
            .setPositiveButton(R.string.xupermax_install) { _, _ ->
                progressBar.progress = 0
                // Shown before the coroutine starts, so the bar is visible from the moment the
                // dialog closes.
                progressBar.visibility = View.VISIBLE
                lifecycleScope.launch {
                    // install runs on the IO dispatcher and may report progress from there, so the
                    // bar is set through runOnUiThread: a fraction of 0.37 becomes 37. Success or
                    // failure, notice gets its text and the bar hides afterwards.
                    notice.text = runCatching { package_.install(this@ImportActivity) { runOnUiThread { progressBar.progress = (it * 100).toInt() } } }
                        .map { getString(R.string.xupermax_added, package_.name) }.getOrElse { getString(R.string.xupermax_failed, it.message) }
                    progressBar.visibility = View.GONE
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Checks for a newer release and offers it; a failed check offers to try again. */
    fun checkUpdate() {
        status.text = getString(R.string.xupermax_update_checking)
        // Hidden during the check so an earlier offer can't be pressed meanwhile.
        action.visibility = View.GONE
        lifecycleScope.launch {
            // Any exception from checkForUpdate counts as a failed check (null), which offers a
            // retry; update is overwritten in every case.
            val info = runCatching { checkForUpdate() }.getOrNull()
            update = info
            when {
                info == null -> offer(R.string.xupermax_update_check_failed, R.string.xupermax_update_retry, CheckUpdateRetryAction(this@ImportActivity))
                info.available -> offer(R.string.update_available, R.string.xupermax_update_download) { startDownload() }
                else -> offer(R.string.xupermax_update_none, R.string.xupermax_update_recheck, CheckUpdateRecheckAction(this@ImportActivity))
            }
        }
    }

    private fun startDownload() {
        // Nothing to download without a stored check result.
        val info = update ?: return
        // Hidden so the download can't be started a second time while it runs.
        action.visibility = View.GONE
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
        status.text = getString(R.string.xupermax_update_downloading)
        lifecycleScope.launch {
            val result = downloadUpdate(info)
            progressBar.visibility = View.GONE
            // Only Installing leaves no button; the permission, space and verify outcomes offer
            // startDownload again with the same info, while Failed offers a fresh check.
            when (result) {
                UpdateInstaller.Result.Installing -> status.text = getString(R.string.xupermax_update_installer)
                UpdateInstaller.Result.NeedsPermission ->
                    offer(R.string.xupermax_update_permission_detail, R.string.xupermax_update_download) { startDownload() }
                UpdateInstaller.Result.NoSpace -> offer(R.string.xupermax_update_space, R.string.xupermax_update_retry) { startDownload() }
                UpdateInstaller.Result.VerifyFailed -> offer(R.string.xupermax_update_verify, R.string.xupermax_update_retry) { startDownload() }
                is UpdateInstaller.Result.Failed -> offer(R.string.xupermax_update_check_failed, R.string.xupermax_update_retry, CheckUpdateAction(this@ImportActivity))
            }
        }
    }

    private fun offer(message: Int, label: Int, onClick: () -> Unit) {
        status.text = getString(message)
        action.text = getString(label)
        // Replaces the previous listener, so the button only ever runs the latest offer.
        action.setOnClickListener { onClick() }
        action.visibility = View.VISIBLE
    }
}
