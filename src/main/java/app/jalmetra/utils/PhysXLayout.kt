package app.jalmetra.utils

import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import com.winlator.container.Container
import com.winlator.core.WineRegistryEditor
import java.io.File
import timber.log.Timber

/**
 * Computes the PhysX registry values the `NVIDIA PhysX System Software` installer registers,
 * applies or removes them in a container, and detects bundled PhysX redist installers so the
 * `physx` wincomponents token can be enabled at launch.
 */
object PhysXLayout {

    /** `wincomponents` token for the launch-time redist trigger. */
    const val COMPONENT = "physx"

    /** Windows install directory of the PhysX system software. */
    const val INSTALL_DIR = "C:\\Program Files (x86)\\NVIDIA Corporation\\PhysX"

    /** Text that identifies the PhysX redist installer by file name or by its version-info
     *  `ProductName` / `FileDescription` strings (see [PeVersionReader]); matched ignoring case. */
    private const val PRODUCT_NAME_HINT = "PhysX"

    /**
     * Values go under both the native and the `Wow6432Node` view, because 32-bit and 64-bit
     * processes on 64-bit Windows read different views of `Software`.
     */
    private fun keyRoots() = listOf(
        "Software",
        "Software\\Wow6432Node",
    )

    private fun ageiaKey(root: String): String = "$root\\AGEIA Technologies"
    private fun systemSoftwareKey(root: String): String = "$root\\NVIDIA Corporation\\PhysX_SystemSoftware"
    private fun updateLoaderKey(root: String): String = "$root\\NVIDIA Corporation\\PhysXUpdateLoader"

    /** One registry value this feature registers; [dword] when non-null, otherwise [string]. */
    data class RegValue(val key: String, val name: String?, val string: String? = null, val dword: Int? = null)

    private const val ENGINE_DIR = "$INSTALL_DIR\\Engine"

    // 32-bit engine versions and their build numbers, registered under `PhysX_A32_Engines`.
    private val A32_ENGINES = linkedMapOf(
        "2.3.1" to 2,
        "2.3.2" to 5,
        "2.3.3" to 4,
        "2.4.0" to 3,
        "2.4.1" to 4,
        "2.4.4" to 4,
        "2.5.0" to 16,
        "2.5.1" to 5,
        "2.5.3" to 2,
        "2.5.4" to 2,
        "2.6.0" to 5,
        "2.6.1" to 6,
        "2.6.2" to 6,
        "2.6.3" to 6,
        "2.6.4" to 5,
        "2.7.0" to 9,
        "2.7.1" to 43,
        "2.7.2" to 9,
        "2.7.3" to 53,
        "2.7.4" to 33,
        "2.7.5" to 40,
        "2.7.6" to 33,
        "2.8.0" to 42,
        "2.8.1" to 54,
        "2.8.3" to 43,
    )

    // `PhysX_A64_Engines` (64-bit) has a single entry: 2.8.3.
    private val A64_ENGINES = linkedMapOf(
        "2.8.3" to 44,
    )

    // `PhysXUpdateLoader\DllTable` entries: { GUID, value name, path relative to ENGINE_DIR }.
    private val DLL_TABLE: List<Triple<String, String, String>> = listOf(
        Triple("1F0D3CC8-ADDF-49b3-87B3-F232A762B0C8", "dll_path", "F232A762B0C8\\PhysXCore.dll"),
        Triple("26097F37-C68B-4fc0-AA37-6FE164B5308A", "dll_path", "6FE164B5308A\\PhysXCore.dll"),
        Triple("3F527913-C421-4c9b-BDBA-C22346819C37", "dll_path", "C22346819C37\\PhysXCore.dll"),
        Triple("56C8B958-C577-4BC6-AEB7-4F8D3BB436C7", "dll_base_directory", "4F8D3BB436C7\\"),
        Triple("5A9F1682-9FE0-4c7f-A50E-5182B3C9EFEC", "dll_path", "5182B3C9EFEC\\PhysXCore.dll"),
        Triple("62849F71-B304-487f-BA78-82D8704BAB07", "dll_path", "82D8704BAB07\\PhysXCore.dll"),
        Triple("974EB307-2545-477A-90DA-07022E82A068", "dll_path", "07022E82A068\\GRB_1_x86.dll"),
        Triple("B1BD90FB-BC49-428a-8FF1-549B931E903E", "dll_path", "549B931E903E\\PhysXCore.dll"),
        Triple("B7525822-D374-43c2-8843-B1E4CC1EB042", "dll_path", "B1E4CC1EB042\\PhysXCore.dll"),
        Triple("7E3AE57C-FA76-4bd3-9CC6-A0A1369354E1", "dll_base_directory", "A0A1369354E1\\"),
        Triple("844243E3-18C6-4CF2-86FB-73BE2921551D", "dll_base_directory", "73BE2921551D\\"),
        Triple("351C9090-206D-4915-AF80-86C5F4F22ECD", "dll_base_directory", "86C5F4F22ECD\\"),
    )

    /** Every registry value this feature registers, for both registry roots. */
    fun registryValues(): List<RegValue> = buildList {
        for (root in keyRoots()) {
            val ageia = ageiaKey(root)
            add(RegValue(ageia, "HwSelection", string = "GPU"))
            add(RegValue(ageia, "PhysXCore Path", string = ENGINE_DIR))
            add(RegValue(ageia, "PhysX Version", dword = 9231019))
            add(RegValue(ageia, "PhysX (GPU) Version", dword = 9231019))
            add(RegValue(ageia, "PhysX (Legacy) Version", dword = 9130604))
            add(RegValue(ageia, "PhysX BuildCL", dword = 0x00000000))
            // The positional third argument is [RegValue.string], so this writes an empty string
            // with a null value name, unlike every other entry.
            add(RegValue("$ageia\\EnableQuietMode", null, ""))
            for ((version, build) in A32_ENGINES) {
                add(RegValue("$ageia\\PhysX_A32_Engines", version, dword = build))
            }
            for ((version, build) in A64_ENGINES) {
                add(RegValue("$ageia\\PhysX_A64_Engines", version, dword = build))
            }

            val systemSoftware = systemSoftwareKey(root)
            add(RegValue(systemSoftware, "PhysX (GPU) Version", string = "9.23.1019"))
            add(RegValue(systemSoftware, "PhysX (Legacy) Version", string = "9.13.0604"))
            add(RegValue(systemSoftware, "PhysXCore Path", string = ENGINE_DIR))

            // The DLL table lives under `PhysXUpdateLoader\DllTable`, a sibling of
            // `PhysX_SystemSoftware`; each value is the table's relative path under ENGINE_DIR.
            for ((guid, name, relative) in DLL_TABLE) {
                // For example, the first row becomes `...\PhysXUpdateLoader\DllTable\1F0D3CC8-...`
                // = `C:\Program Files (x86)\NVIDIA
                // Corporation\PhysX\Engine\F232A762B0C8\PhysXCore.dll`; `dll_base_directory` rows
                // keep their trailing backslash.
                add(RegValue("${updateLoaderKey(root)}\\DllTable\\$guid", name, string = "$ENGINE_DIR\\$relative"))
            }
        }
    }

    /**
     * @param systemRegFile the prefix's `system.reg` (absolute path).
     * @param enabled registers the full set above when true; removes all of this feature's
     *   keys when false.
     */
    @JvmStatic
    fun applyRegistry(systemRegFile: File, enabled: Boolean) {
        WineRegistryEditor(systemRegFile).use { editor ->
            editor.setCreateKeyIfNotExist(true)
            if (enabled) {
                for (rv in registryValues()) {
                    // When both fields are set, only the DWORD is written.
                    val dword = rv.dword
                    if (dword != null) {
                        editor.setDwordValue(rv.key, rv.name, dword)
                    } else {
                        editor.setStringValue(rv.key, rv.name, rv.string)
                    }
                }
            } else {
                // Removal works by key, not by value list, so everything under these three keys
                // goes, including the engine tables, `EnableQuietMode` and `DllTable` subkeys.
                for (root in keyRoots()) {
                    editor.removeKey(ageiaKey(root), true)
                    editor.removeKey(systemSoftwareKey(root), true)
                    editor.removeKey(updateLoaderKey(root), true)
                }
            }
        }
    }

    // Installer detection ---------------------------------------------------------------------

    private val INSTALLER_EXTENSIONS = setOf("exe", "msi")
    internal fun isInstaller(file: File): Boolean {
        if (!file.isFile) return false
        if (file.extension.lowercase() !in INSTALLER_EXTENSIONS) return false
        // The cheap file-name check runs first, so a PE file is parsed only when the name gives no
        // match.
        if (file.name.startsWith(PRODUCT_NAME_HINT, ignoreCase = true)) return true
        // An unreadable file, or one without version info, counts as not PhysX.
        val meta = PeVersionReader.read(file) ?: return false
        return listOfNotNull(meta.strings?.get("ProductName"), meta.strings?.get("FileDescription"))
            .any { it.contains(PRODUCT_NAME_HINT, ignoreCase = true) }
    }

    /**
     * Installers in the game's `_CommonRedist/PhysX/` folder: its top-level files first, then the
     * files one directory level down, each sorted by lower-cased name.
     */
    internal fun layoutInstallers(gameDir: File): List<File> {
        val physxDir = RedistPaths.child(gameDir, "_CommonRedist")
            ?.let { RedistPaths.child(it, "PhysX") }
            ?.takeIf { it.isDirectory } ?: return emptyList()
        // A null listing, from an I/O error, is treated as empty. Sorting lower-cased names makes
        // the order independent of how the filesystem lists entries.
        val entries = (physxDir.listFiles() ?: emptyArray()).sortedBy { it.name.lowercase() }
        val top = entries.filter { it.isFile }
        // Only one directory level is scanned; files nested deeper are ignored.
        val nested = entries.filter { it.isDirectory }.flatMap { dir ->
            (dir.listFiles() ?: emptyArray()).filter { it.isFile }.sortedBy { it.name.lowercase() }
        }
        return top + nested
    }

    /**
     * The candidate redist installer set: the source-specific installers (Steam install script
     * steps, or the store's redist plan plus Unreal layout installers) followed by the
     * `_CommonRedist/PhysX/` layout, expanded by [RedistInstallerExtractor.expandInstallers].
     */
    internal fun candidateInstallers(source: GameSource?, gameDir: File, installScript: String?): List<File> {
        val fromSource = when (source) {
            null -> emptyList()
            // With a null source only the `_CommonRedist/PhysX/` layout is scanned.
            GameSource.STEAM -> RedistInstallerExtractor.scriptStepInstallers(gameDir, installScript)
            else -> buildList {
                addAll(RedistComponents.planFor(source, gameDir)?.installers.orEmpty())
                addAll(RedistInstallerExtractor.unrealLayoutInstallers(gameDir))
            }
        }
        // Source-specific installers come before the layout ones, so when both match, the logged
        // installer is the source-specific one.
        val selected = RedistInstallerExtractor.expandInstallers(fromSource + layoutInstallers(gameDir))
        return selected
    }

    /** True when any of [installers] is a PhysX installer; the first match is logged. */
    fun hasInstaller(installers: List<File>): Boolean {
        // Scanning stops at the first match, so later files are never parsed.
        val installer = installers.firstOrNull { isInstaller(it) } ?: return false
        Timber.d("PhysX installer: ${installer.absolutePath}")
        return true
    }

    /**
     * Enables the `physx` wincomponents token for games that ship a PhysX installer. This only
     * arms the existing launch-time redist installer trigger; it does not directly seed
     * registry/DLL state.
     */
    fun applyForLaunch(container: Container) {
        // Any failure is logged and the launch continues without the token.
        try {
            val gameDir = PreInstallSteps.getGameDir(container)?.takeIf { it.isDirectory } ?: return
            // An unparseable container id gives a null source rather than aborting.
            val source = runCatching { ContainerUtils.extractGameSourceFromContainerId(container.id) }.getOrNull()

            // The install script is fetched only for Steam games; a failed lookup leaves it null,
            // which still lets the layout scan run.
            val installScript = if (source == GameSource.STEAM) {
                runCatching {
                    SteamService.getAppInfoOf(ContainerUtils.extractGameIdFromContainerId(container.id))
                        ?.installScript
                }.getOrNull()
            } else {
                null
            }

            if (!hasInstaller(candidateInstallers(source, gameDir, installScript))) return

            // A null component string is merged as if it were empty.
            val current = container.winComponents ?: ""
            val merged = SteamRedistDepots.mergeComponents(current, setOf(COMPONENT))
            // When merging leaves the string unchanged, the container is not saved again.
            if (merged == current) return
            Timber.i("PhysX redistributable found in %s, enabling wincomponents: %s", gameDir.absolutePath, merged)
            container.winComponents = merged
            container.saveData()
        } catch (e: Exception) {
            Timber.e(e, "Failed to enable PhysX for ${container.id}")
        }
    }
}
