/*
 * Builds a RedistPlan of component names and installer files for a game directory. When a Steam
 * install script exists anywhere checked, the plan has no components and takes its installers from
 * RedistInstallerExtractor. Otherwise resolve scans _CommonRedist for VC++ year folders, top-level
 * VC_redist executables and MSVC folders, then the game's redist folder, DirectX and OpenAL, in
 * that order. Directory listings are sorted by name, so installer order does not depend on
 * filesystem listing order.
 */
package app.jalmetra.utils

import java.io.File

/** Finds the redistributable components and installers bundled inside a game directory. */
object CustomGameRedist {

    private const val INSTALL_SCRIPT = "installscript.vdf"
    /**
     * walkTopDown counts _CommonRedist itself as depth 0, so files up to three levels below it are
     * checked.
     */
    private const val INSTALL_SCRIPT_DEPTH = 3

    /**
     * Matches names like "msvc2015_x64", capturing "2015" in group 1; the architecture suffix is
     * optional.
     */
    private val MSVC_DIR = Regex("^MSVC(\\d{4})(_X64|_X86)?$", RegexOption.IGNORE_CASE)

    private val COMMON_REDIST_VC = listOf("VC_redist.x86.exe", "VC_redist.x64.exe")

    private val REDIST_VC = listOf("vcredist_x86.exe", "vcredist_x64.exe")

    fun hasSteamInstallScript(gameDir: File): Boolean {
        // A script directly in the game directory wins before _CommonRedist is searched.
        if (RedistPaths.child(gameDir, INSTALL_SCRIPT)?.isFile == true) return true
        val commonRedist = RedistPaths.child(gameDir, "_CommonRedist") ?: return false
        if (!commonRedist.isDirectory) return false
        return commonRedist
            .walkTopDown()
            .maxDepth(INSTALL_SCRIPT_DEPTH)
            .any { it.isFile && it.name.equals(INSTALL_SCRIPT, ignoreCase = true) }
    }

    fun resolve(gameDir: File): RedistPlan {
        // The install script path returns an empty component set and the extractor's installers.
        if (hasSteamInstallScript(gameDir)) {
            return RedistPlan(
                components = emptySet(),
                installers = RedistInstallerExtractor.scriptStepInstallers(gameDir, null),
            )
        }
        val components = mutableSetOf<String>()
        val installers = mutableListOf<File>()

        val commonRedist = RedistPaths.child(gameDir, "_CommonRedist")?.takeIf { it.isDirectory }
        if (commonRedist != null) {
            RedistPaths.child(commonRedist, "vcredist")?.takeIf { it.isDirectory }
                ?.listFiles()
                ?.filter { it.isDirectory }
                ?.sortedBy { it.name }
                ?.forEach { yearDir ->
                    val year = yearDir.name.toIntOrNull() ?: return@forEach
                    val component = VcRedistYears.component(year) ?: return@forEach
                    val found = RedistPaths.installersIn(yearDir).filter { isVcRedist(it.name) }
                    // A year's component is added only if its folder holds at least one matching
                    // installer.
                    if (found.isNotEmpty()) {
                        components += component
                        installers += found
                    }
                }

            // Either or both of the two executables map to the single component vcrun2022.
            val found = COMMON_REDIST_VC.mapNotNull { name -> RedistPaths.child(commonRedist, name)?.takeIf { it.isFile } }
            if (found.isNotEmpty()) {
                components += "vcrun2022"
                installers += found
            }

            commonRedist.listFiles()
                ?.filter { it.isDirectory }
                ?.sortedBy { it.name }
                ?.forEach { msvcDir ->
                    val match = MSVC_DIR.matchEntire(msvcDir.name) ?: return@forEach
                    val year = match.groupValues[1].toIntOrNull() ?: return@forEach
                    val component = VcRedistYears.component(year) ?: return@forEach
                    val found = RedistPaths.installersIn(msvcDir).filter { isMsvcRedist(it.name) }
                    if (found.isNotEmpty()) {
                        components += component
                        installers += found
                    }
                }
        }

        RedistPaths.child(gameDir, "redist")?.takeIf { it.isDirectory }?.let { dir ->
            REDIST_VC.mapNotNull { name -> RedistPaths.child(dir, name)?.takeIf { it.isFile } }
                .forEach { exe ->
                    VcRedistYears.findIn("redist/${exe.name}")?.let { components += it }
                    installers += exe
                }
        }

        if (commonRedist != null) {
            // Both components are added whenever the DirectX directory exists, whatever
            // findOneLevel returns.
            RedistPaths.child(commonRedist, "DirectX")?.takeIf { it.isDirectory }?.let { dxDir ->
                components += "direct3d"
                components += "xaudio"
                installers += findOneLevel(dxDir, "dxsetup.exe")
            }
        }

        // Falls back to redist/oalinst.exe when _CommonRedist/OpenAL yields nothing
        val openAl = commonRedist
            ?.let { RedistPaths.child(it, "OpenAL")?.takeIf { dir -> dir.isDirectory } }
            ?.let { findOneLevel(it, "oalinst.exe") }
            ?.takeIf { it.isNotEmpty() }
            ?: RedistPaths.resolve(gameDir, "redist/oalinst.exe")?.takeIf { it.isFile }?.let { listOf(it) }.orEmpty()
        // OpenAL is recorded only when one of the two sources produced an installer.
        if (openAl.isNotEmpty()) {
            components += "openal"
            installers += openAl
        }

        return RedistPlan(components = components, installers = installers)
    }

    private fun isVcRedist(name: String): Boolean {
        val n = name.lowercase()
        // Accepts both "VC_redist.x64.exe" and "vcredist_x86.exe" spellings, case-insensitively.
        return n.endsWith(".exe") && (n.startsWith("vc_redist.") || n.startsWith("vcredist_"))
    }

    private fun isMsvcRedist(name: String): Boolean {
        val n = name.lowercase()
        // Looser than isVcRedist: any .exe beginning with "vc" and containing "redist" passes.
        return n.endsWith(".exe") && n.startsWith("vc") && n.contains("redist")
    }

    /** Looks for [fileName] directly in [dir], otherwise in each of its immediate subdirectories. */
    private fun findOneLevel(dir: File, fileName: String): List<File> {
        // A direct hit returns just that file; otherwise each subdirectory may contribute one
        // match, in name order.
        RedistPaths.child(dir, fileName)?.takeIf { it.isFile }?.let { return listOf(it) }
        return dir.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?.mapNotNull { sub -> RedistPaths.child(sub, fileName)?.takeIf { it.isFile } }
            .orEmpty()
    }
}
