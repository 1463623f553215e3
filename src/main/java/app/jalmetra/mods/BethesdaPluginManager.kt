package app.jalmetra.mods

import app.jalmetra.data.GameSource
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

/** A plugin (.esp/.esm/.esl) that a mod deployed, its place in the load order and whether it is on. */
data class BethesdaPlugin(
    val fileName: String,
    val installId: String,
    val modName: String,
    val deployedPath: String,
    val enabled: Boolean,
    val priority: Int,
    val loadOrder: Int,
    val sourcePath: String,
)

/** An enabled plugin whose masters are absent, off, or loaded after it. */
data class BethesdaPluginDependencyIssue(
    val plugin: BethesdaPlugin,
    val masters: List<String>,
    val missing: List<String>,
    val disabled: List<String>,
    val late: List<String>,
)

/** An enabled plugin whose file, or a file beside its source (its archives, its strings), is not deployed. */
data class BethesdaPluginAssetIssue(val plugin: BethesdaPlugin, val missingFiles: List<String>)

/** Paths inside a folder, refusing names that would leave it. */
object ModTargetResolver {
    fun resolveWithin(dir: File, relativePath: String): File? {
        val target = File(dir, relativePath).absoluteFile.normalize()
        return target.takeIf { it.toPath().startsWith(dir.absoluteFile.normalize().toPath()) && it != dir.absoluteFile.normalize() }
    }
}

/** Bethesda games' plugins: which game, its plugins file in the Wine prefix, the plugins' masters and their order. */
object BethesdaPluginManager {
    val pluginExtensions = setOf("esm", "esp", "esl")

    /** The game's plugins file, read for the current state ([stateFile]) and written with the managed order ([targetFile]). */
    data class PluginFiles(val stateFile: File, val targetFile: File)

    data class PluginEntry(val fileName: String, val enabled: Boolean)

    /** Masters every copy of the game loads, whether the plugins file names them or not. */
    private val implicitMasters = mapOf(
        BethesdaGame.MORROWIND to listOf("Morrowind.esm", "Tribunal.esm", "Bloodmoon.esm"),
        BethesdaGame.OBLIVION to listOf("Oblivion.esm"),
        BethesdaGame.FALLOUT3 to listOf("Fallout3.esm"),
        BethesdaGame.FALLOUT_NEW_VEGAS to listOf("FalloutNV.esm"),
        BethesdaGame.SKYRIM to listOf("Skyrim.esm", "Update.esm"),
        BethesdaGame.SKYRIM_SPECIAL_EDITION to
            listOf("Skyrim.esm", "Update.esm", "Dawnguard.esm", "HearthFires.esm", "Dragonborn.esm"),
        BethesdaGame.SKYRIM_VR to listOf("Skyrim.esm", "Update.esm", "Dawnguard.esm", "HearthFires.esm", "Dragonborn.esm", "SkyrimVR.esm"),
        BethesdaGame.FALLOUT4 to listOf(
            "Fallout4.esm", "DLCRobot.esm", "DLCworkshop01.esm", "DLCCoast.esm", "DLCworkshop02.esm",
            "DLCworkshop03.esm", "DLCNukaWorld.esm",
        ),
        BethesdaGame.FALLOUT4_VR to listOf("Fallout4.esm", "Fallout4_VR.esm"),
        BethesdaGame.STARFIELD to listOf("Starfield.esm", "Constellation.esm", "OldMars.esm", "BlueprintShips-Starfield.esm"),
    )

    /** Games whose plugins file lists every plugin, a '*' marking the enabled ones; older games list only enabled ones. */
    private fun marksEnabled(game: BethesdaGame) =
        game in setOf(BethesdaGame.SKYRIM_SPECIAL_EDITION, BethesdaGame.SKYRIM_VR, BethesdaGame.FALLOUT4, BethesdaGame.FALLOUT4_VR, BethesdaGame.STARFIELD)

    /** The game a library title names (ignoring case and punctuation), the longest name first so "Skyrim Special Edition" isn't "Skyrim". */
    fun detectGame(title: String): BethesdaGame? {
        fun key(s: String) = s.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        val name = key(title)
        return BethesdaGame.entries.sortedByDescending { key(it.displayName).length }
            .firstOrNull { name.contains(key(it.displayName)) || name.contains(key(it.localAppDataDir)) }
    }

    /** The game whose local app data folder holds [pluginsFile]. */
    fun gameFromPluginsFile(pluginsFile: File?): BethesdaGame? =
        pluginsFile?.parentFile?.name?.let { dir -> BethesdaGame.entries.firstOrNull { it.localAppDataDir.equals(dir, ignoreCase = true) } }

    fun pluginFiles(winePrefix: String, game: BethesdaGame, gameSource: GameSource): PluginFiles? {
        if (winePrefix.isBlank()) return null
        val dir = File(winePrefix, "drive_c/users/xuser/AppData/Local/${game.localAppDataDir}")
        val file = dir.listFiles()?.firstOrNull { it.name.equals("plugins.txt", ignoreCase = true) } ?: File(dir, "Plugins.txt")
        return PluginFiles(file, file)
    }

    fun readPluginEntries(file: File, game: BethesdaGame?): List<PluginEntry> {
        if (!file.isFile) return emptyList()
        val marked = game == null || marksEnabled(game)
        return file.readLines(Charsets.ISO_8859_1).map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.map { line ->
            val name = line.removePrefix("*")
            PluginEntry(name, if (marked) line.startsWith("*") else true)
        }
    }

    /** .esm first, then .esl, then .esp, as the game loads them. */
    fun pluginTypeRank(fileName: String): Int = when (fileName.substringAfterLast('.').lowercase(Locale.ROOT)) {
        "esm" -> 0
        "esl" -> 1
        else -> 2
    }

    fun pluginFilesInGameData(game: BethesdaGame, gameRootDir: File): List<File> =
        WindowsPathIdentity.existing(gameRootDir, game.dataDirName).listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase(Locale.ROOT) in pluginExtensions }

    /** The game's own masters found in its data folder (not ones a mod manages), in the game's order. */
    fun baseGamePlugins(game: BethesdaGame, gameRootDir: File, managedPluginNames: Set<String>): List<String> {
        val order = implicitMasters[game].orEmpty().withIndex().associate { it.value.lowercase(Locale.ROOT) to it.index }
        return pluginFilesInGameData(game, gameRootDir)
            .filter { it.name.lowercase(Locale.ROOT) in order && it.name.lowercase(Locale.ROOT) !in managedPluginNames }
            .sortedWith(BaseGamePluginsThenBy2(BaseGamePluginsThenBy1(BaseGamePluginsCompareBy(order))))
            .map(File::getName)
    }

    fun pluginSourceFile(plugin: BethesdaPlugin): File = File(plugin.sourcePath)

    /** Files beside a plugin's source that go with it: its archives (.bsa/.ba2) and its strings, named after it. */
    fun sourcePluginSidecars(source: File): List<File> {
        val stem = source.nameWithoutExtension.lowercase(Locale.ROOT)
        return source.parentFile?.listFiles().orEmpty()
            .filter { it.isFile && it != source && it.extension.lowercase(Locale.ROOT) in setOf("bsa", "ba2") }
            .filter { it.nameWithoutExtension.lowercase(Locale.ROOT).let { n -> n == stem || n.startsWith("$stem - ") } }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    /**
     * The masters a plugin's header names (its MAST records). Morrowind's TES3 header and the
     * TES4 header of the later games (20 bytes in Oblivion, 24 after) are read; another file has none.
     */
    fun readPluginMasters(file: File): List<String> {
        if (!file.isFile) return emptyList()
        return RandomAccessFile(file, "r").use { input ->
            val head = ByteArray(4).also { if (input.length() < 24) return emptyList(); input.readFully(it) }
            val type = String(head, Charsets.ISO_8859_1)
            val recordSize = readUInt(input, 4)
            when (type) {
                "TES3" -> subrecords(input, 16L, recordSize, sizeBytes = 4)
                "TES4" -> {
                    input.seek(20)
                    val hedrAt = if (String(ByteArray(4).also { input.readFully(it) }, Charsets.ISO_8859_1) == "HEDR") 20L else 24L
                    subrecords(input, hedrAt, recordSize, sizeBytes = 2)
                }
                else -> emptyList()
            }
        }
    }

    private fun readUInt(input: RandomAccessFile, bytes: Int): Long {
        var value = 0L
        for (i in 0 until bytes) value = value or (input.read().toLong() shl (8 * i))
        return value
    }

    private fun subrecords(input: RandomAccessFile, start: Long, size: Long, sizeBytes: Int): List<String> {
        val masters = mutableListOf<String>()
        var at = start
        val end = minOf(start + size, input.length())
        while (at + 4 + sizeBytes <= end) {
            input.seek(at)
            val type = String(ByteArray(4).also { input.readFully(it) }, Charsets.ISO_8859_1)
            val length = readUInt(input, sizeBytes)
            if (type == "MAST") {
                masters += String(ByteArray(length.toInt()).also { input.readFully(it) }, Charsets.ISO_8859_1).trimEnd('\u0000')
            }
            at += 4 + sizeBytes + length
        }
        return masters
    }

    /**
     * Writes the plugins file with the managed [plugins] in their order after the entries it has
     * that no mod manages (the game's own first), each on or off as the plugin is; a game that
     * lists only enabled plugins gets only those.
     */
    fun updateManagedPluginsTxt(targetFile: File, plugins: List<BethesdaPlugin>, game: BethesdaGame, gameRootDir: File, stateFile: File?) {
        val managed = plugins.map { it.fileName.lowercase(Locale.ROOT) }.toSet()
        val kept = stateFile?.let { readPluginEntries(it, game) }.orEmpty().filter { it.fileName.lowercase(Locale.ROOT) !in managed }
        val entries = kept + plugins.distinctBy { it.fileName.lowercase(Locale.ROOT) }.map { PluginEntry(it.fileName, it.enabled) }
        val lines = if (marksEnabled(game)) {
            entries.map { if (it.enabled) "*${it.fileName}" else it.fileName }
        } else {
            entries.filter { it.enabled }.map { it.fileName }
        }
        targetFile.parentFile?.mkdirs()
        targetFile.writeText(lines.joinToString("\r\n", postfix = "\r\n"), Charsets.ISO_8859_1)
    }
}
