package app.jalmetra.theme

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import app.jalmetra.PrefManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

object ThemeManager {

    /** Ceiling for the total bytes copied from a picked folder. */
    private const val MAX_SOURCE_BYTES = 200L * 1024 * 1024
    private const val MAX_SOURCE_FILES = 2000

    internal lateinit var appContext: Context

    @Volatile
    internal var listed = false

    private var prepare: (ThemeSpec) -> Unit = {}

    internal val _themes = MutableStateFlow<List<InstalledTheme>>(emptyList())
    internal val _themesListed = MutableStateFlow(false)
    private val _activeSpec = MutableStateFlow(ThemeSpec.EMPTY)
    private val _enabledCount = MutableStateFlow(0)

    internal val entries = ArrayList<Entry>()

    @Volatile
    internal var shareInfo: Map<String, ShareInfo> = emptyMap()

    internal val manifests = HashMap<String, DeckyThemeManifest>()

    internal class ShareInfo(
        val spec: ThemeSpec,
        val shared: ThemeSpec,
        val blocker: ShareBlocker?,
    )

    /** Copy a picked folder into [dest], skipping any entry with unsafe path segments. Capped in
     *  file count and total bytes so a huge folder cannot eat the disk. */
    internal fun copyTree(tree: Uri, docId: String, dest: File, count: IntArray, bytes: LongArray, depth: Int) {
        // Anything nested deeper than 16 levels is silently left out rather than failing the copy.
        if (depth > 16) return
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val kids = appContext.contentResolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
            ),
            null, null, null,
        )?.use { c ->
            buildList {
                // A row with no id or display name is skipped by continuing the cursor loop; the
                // mime type may be null and is then treated as a file.
                while (c.moveToNext()) add(Triple(c.getString(0) ?: continue, c.getString(1) ?: continue, c.getString(2)))
            }
        } ?: return
        for ((childId, rawName, mime) in kids) {
            // Each name must reduce to a single safe segment, so every child lands directly inside
            // dest.
            val name = ThemeZip.safeEntryPath(rawName)?.takeIf { '/' !in it } ?: continue
            // The counters are shared arrays so the caps cover the whole tree across recursion;
            // directories count toward the file limit too.
            if (++count[0] > MAX_SOURCE_FILES) throw IOException("Folder has too many files")
            val out = File(dest, name)
            if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                out.mkdirs()
                copyTree(tree, childId, out, count, bytes, depth + 1)
            } else {
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, childId)
                appContext.contentResolver.openInputStream(uri)?.use { input ->
                    out.outputStream().use { os ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            bytes[0] += n
                            // The cap is checked after the read but before the write, so the chunk
                            // that crosses it is never written.
                            if (bytes[0] > MAX_SOURCE_BYTES) throw IOException("Folder is too large")
                            os.write(buf, 0, n)
                        }
                    }
                }
            }
        }
    }

    /** Gradient placeholder image, encoded as PNG. */
    internal fun starterImage(): ByteArray {
        val w = 96
        val h = 160
        val px = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // t runs from 0 at the top-left to 254/256 at the bottom-right, so the end colours are
            // approached but never fully reached.
            val t = (x + y).toFloat() / (w + h)
            val r = (0x1F + (0x4F - 0x1F) * t).toInt()
            // Green is scaled by 0.6, so it peaks near 0x2A + 153 × 0.6 ≈ 0x84 rather than 0xC3.
            val gg = (0x2A + (0xC3 - 0x2A) * t * 0.6f).toInt()
            val b = (0x44 + (0xF7 - 0x44) * t).toInt()
            // Alpha is always 0xFF, so the placeholder is fully opaque.
            px[y * w + x] = (0xFF shl 24) or (r shl 16) or (gg shl 8) or b
        }
        val bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            // The bitmap is not needed once compressed; the PNG bytes live in the stream.
            bmp.recycle()
            out.toByteArray()
        }
    }

    /** Locate a theme by any name it goes by — manifest name, display name, or folder id. */
    internal fun findByName(name: String): Entry? =
        entries.firstOrNull { e ->
            if (e.custom) return@firstOrNull false
            // Custom themes and entries without a manifest never match by name.
            val m = manifests[e.id] ?: return@firstOrNull false
            // Manifest and display names match case-insensitively; the folder id must match
            // exactly.
            m.name.equals(name, true) || m.displayName?.equals(name, true) == true || e.id == name
        }

    // Image and font slots map to files on disk; files that no longer exist are dropped.
    private fun valuesOf(e: Entry): ThemeValues = ThemeValues(
        HashMap(e.choices),
        HashMap(e.colors),
        e.images.mapNotNull { (k, f) ->
            File(stateDir(e.id), f).takeIf { it.isFile }?.let { k to it.absolutePath }
        }.toMap(),
        e.fonts.mapNotNull { (k, f) ->
            File(stateDir(e.id), f).takeIf { it.isFile }?.let { k to it.absolutePath }
        }.toMap(),
    )

    internal fun unitOf(e: Entry): ThemeUnit? {
        val m = manifests[e.id] ?: return null
        return ThemeUnit(themeDir(e.id), m, valuesOf(e))
    }

    internal fun assets(): ThemeAssets = ThemeAssets(
        root = getRoot(),
        fontDir = File(getRoot(), ".fonts"),
        resolveTheme = { folder ->
            // Match by folder id or by displayed name, so a dep can be written either way.
            entries.firstOrNull { it.id == folder }?.let { themeDir(it.id) }
                ?: findByName(folder)?.let { themeDir(it.id) }
        },
        resolveRemote = { themeFolder -> remoteDir(themeFolder.name) },
    )

    /** Re-derive the active spec, [shareInfo], and [_themes]. [full] walks every installed theme and
     *  also rebuilds the theme list; otherwise only enabled themes are translated. */
    private fun recomputeLocked(
        full: Boolean = true,
    ) {
        val fontDir = File(getRoot(), ".fonts")
        val assets = assets()
        val cm = classMapLocked()
        val out = ArrayList<InstalledTheme>()
        val share = HashMap<String, ShareInfo>()

        var active = ThemeSpec.EMPTY
        // Custom themes fold last, so their fields beat every Decky theme's.
        val ownSpecs = ArrayList<ThemeSpec>()
        var enabled = 0
        val layoutsAll = ArrayList<String>()

        for (e in entries) {
            // A partial run skips disabled themes, so shareInfo and the list are only refreshed
            // when full.
            if (!full && !e.enabled) continue
            val m = manifests[e.id] ?: continue
            val unit = unitOf(e) ?: continue
            val (stack, missing) = ThemeLoader.withDependencies(unit) { name -> findByName(name)?.let { unitOf(it) } }
            // This stays false if translation throws, so a failed theme shares only its own files.
            var allNative = false
            val result = try {
                // A stack counts as native only if every sheet in it is native CSS.
                val sheets = stack.flatMap { ThemeLoader.sheets(it, assets) }
                allNative = sheets.all { CommunityThemePackage.isNative(it.sheet) }
                ThemeTranslator.translate(sheets, cm)
            } catch (ex: Exception) {
                Timber.w(ex, "ThemeManager: translating ${e.id} failed")
                // A theme that fails to translate still appears, with an empty spec and zero
                // rules.
                TranslationResult(ThemeSpec.EMPTY, 0, 0)
            }

            // What this theme would share; non-native themes keep only their own files.
            val shared = if (allNative) result.spec
            else CommunityThemePackage.ownFilesOnly(result.spec, stateDir(e.id))
            share[e.id] = ShareInfo(result.spec, shared, CommunityThemePackage.blocker(shared))

            if (e.enabled) {
                // Decky themes overlay in entry order, so a later enabled theme overrides earlier
                // ones.
                if (e.custom) ownSpecs.add(result.spec) else active = active.overlay(result.spec)
                enabled++
                if (!allNative) layoutsAll.add(result.defaultLayout)
            }

            if (full) {
                out.add(
                    InstalledTheme(
                        id = e.id,
                        name = e.name ?: m.label,
                        author = m.author?.takeIf { it.isNotBlank() },
                        version = m.version,
                        description = if (e.custom) null else m.description,
                        enabled = e.enabled,
                        options = optionsOf(m, unit.values, unit.folder, assets, e.custom),
                        sections = result.spec.setFields(),
                        totalRules = result.totalRules,
                        appliedRules = result.appliedRules,
                        missingDeps = missing,
                        custom = e.custom,
                        hasNativeCss = allNative,
                        updateAvailable = e.updateAvailable,
                        communityId = e.communityId,
                        communityInstalled = e.communityInstalled,
                    )
                )
            }
        }
        // Custom themes last, as a group.
        for (s in ownSpecs) active = active.overlay(s)
        if (full) {
            // Keep font files still referenced by some theme; prune the rest.
            val live = HashSet<String>()
            // Only a full run sees every theme's font; pruning after a partial run would delete
            // fonts of disabled themes.
            for (info in share.values) {
                info.spec.fontFile?.let(live::add)
            }
            ThemeFonts.prune(fontDir, live)
            shareInfo = share
            _themes.value = out
            // The flag is set before the flow so readers notified by the flow see it already true.
            listed = true
            _themesListed.value = true
        }
        // Native-CSS themes do not vote on the default layout.
        val normalized = ActiveThemeCache.normalize(
            ThemeTranslator.withLayoutDefault(
                active,
                ThemeTranslator.stackDefaultLayout(layoutsAll),
            )
        )
        // No active theme: drop the themed library layout.
        if (normalized.isEmpty()) PrefManager.clearThemedLibraryLayout()
        publishLocked(normalized)
        _enabledCount.value = enabled
        saveActiveLocked(ActiveThemeCache.Saved(normalized, enabled))
    }

    /** Publish [normalized] as the active spec, preloading its font first when the spec changed. */
    private fun publishLocked(normalized: ThemeSpec) {
        // Fonts are preloaded only for a changed spec that has one; a preload failure is logged
        // and the spec is still published.
        if (normalized.fontFile != null && normalized != _activeSpec.value) {
            try {
                prepare(normalized)
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: theme font not preloaded")
            }
        }
        _activeSpec.value = normalized
    }
}
