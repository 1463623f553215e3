package app.jalmetra.theme.sound

import app.jalmetra.theme.ThemeZip
import java.io.File
import java.io.IOException

/**
 * On-disk rules for a sound pack: unpacking, locating the pack root, pruning,
 * validation and directory ids.
 */
object SoundPackFiles {

    /**
     * Caps passed to ThemeZip.extract. The L keeps the product in Long: 100 MiB is 104,857,600
     * bytes.
     */
    const val MAX_ENTRIES = 300
    const val MAX_UNPACKED_BYTES = 100L * 1024 * 1024

    /** Extensions kept after unpacking; everything else is pruned. */
    val ALLOWED_EXTENSIONS = setOf("json", "wav", "mp3", "ogg", "m4a", "flac", "txt", "md", "png", "jpg")

    private val IGNORED_TOP = setOf("__MACOSX", ".DS_Store")

    /**
     * Unpacks [zip] into [work] and returns the directory that holds pack.json,
     * or throws if the zip has no pack.json. [ThemeZip.extract] is given the
     * entry/size caps; we then locate the root and prune.
     */
    fun unpack(zip: File, work: File): File {
        ThemeZip.extract(zip, work, MAX_ENTRIES, MAX_UNPACKED_BYTES)
        val root = findPackRoot(work) ?: throw IOException("No pack.json in the zip")
        prune(root)
        return root
    }

    /** The pack root is [dir] itself or a single top-level folder that holds pack.json. */
    fun findPackRoot(dir: File): File? {
        if (File(dir, "pack.json").isFile) return dir
        // A null listing yields no root. macOS metadata and "._" files are skipped so that a zip
        // made on a Mac still counts as a single wrapping folder.
        val entries = dir.listFiles()?.filter { it.name !in IGNORED_TOP && !it.name.startsWith("._") } ?: return null
        // A lone folder counts only if no visible file sits beside it; dotfiles next to it are
        // tolerated.
        val only = entries.singleOrNull { it.isDirectory }
            ?.takeIf { entries.none { e -> e.isFile && !e.name.startsWith(".") } }
        return only?.takeIf { File(it, "pack.json").isFile }
    }

    /** Deletes macOS metadata, files with disallowed extensions and empty dirs. */
    fun prune(dir: File) {
        // Walking bottom-up means a folder emptied by pruning its contents is itself removed in
        // the same pass.
        dir.walkBottomUp().forEach { f ->
            if (f == dir) return@forEach
            when {
                f.isDirectory -> if (f.name in IGNORED_TOP || f.listFiles()?.isEmpty() == true) f.deleteRecursively()
                f.name.startsWith("._") || f.name in IGNORED_TOP -> f.delete()
                f.extension.lowercase() !in ALLOWED_EXTENSIONS -> f.delete()
            }
        }
    }

    /** Validates [dir]'s pack.json and confirms the pack is playable. Returns the manifest. */
    fun validate(dir: File): SoundPackManifest {
        val m = try {
            SoundPackManifest.load(dir)
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException("pack.json is not valid JSON", e)
        }
        if (m.music) {
            if (SteamSounds.menuMusic(dir, m) == null) {
                throw IOException("Music pack has no menu_music.mp3")
            }
        } else if (SteamSounds.soundCount(dir, m) == 0) {
            throw IOException("Pack has no sounds this app plays")
        }
        return m
    }

    /**
     * A filesystem-safe directory id from a pack [name]: each disallowed
     * character becomes `_`, and ids that collide with app-owned metadata
     * (dotfiles, `state.json`) are prefixed so they can't shadow it.
     */
    fun packId(name: String): String {
        val id = name.trim()
            .map { c -> if (c.isLetterOrDigit() || c in " ._-()") c else '_' }
            .joinToString("")
            .trim()
            .take(80)
            .ifEmpty { "Pack" }
        // "." and ".." start with a dot, so they get the prefix too and an id never names the
        // current or parent directory. Example: "a/b" becomes "a_b".
        return when {
            id.startsWith(".") || id.equals("state.json", ignoreCase = true) -> "pack_$id"
            else -> id
        }
    }
}
