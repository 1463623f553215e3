/*
 * Locates FOMOD files in an extracted package without reading them: each public method checks the
 * root's fomod child first, then walks at most eight levels down for a file whose parent is named
 * fomod, ignoring case throughout.
 */
package app.jalmetra.mods

import java.io.File

/**
 * Detects the declarative parts of a FOMOD package without executing installer code.
 */
object FomodInstallerDetector {
    fun moduleConfigFile(extractedRoot: File): File? {
        // Check canonical fomod/ModuleConfig.xml, matching names case-insensitively.
        val fomodDir = childIgnoreCase(extractedRoot, "fomod")
        // The return inside let exits moduleConfigFile itself, so the walk below is skipped once
        // the direct match is found.
        fomodDir?.let { dir ->
            childIgnoreCase(dir, "ModuleConfig.xml")?.takeIf { it.isFile }?.let { return it }
        }
        // Fall back to recursive case-insensitive walk for nested layouts.
        return extractedRoot
            .walkTopDown()
            .maxDepth(8)
            .firstOrNull { file ->
                file.isFile &&
                    file.name.equals("ModuleConfig.xml", ignoreCase = true) &&
                    file.parentFile?.name.equals("fomod", ignoreCase = true)
            }
    }

    fun hasCSharpInstaller(extractedRoot: File): Boolean {
        val fomodDir = childIgnoreCase(extractedRoot, "fomod")
        val script = fomodDir?.let { childIgnoreCase(it, "script.cs") }
        // Compared with true because script is null when the fomod directory or script.cs is
        // absent.
        if (script?.isFile == true) return true
        return extractedRoot
            .walkTopDown()
            .maxDepth(8)
            .any { file ->
                file.isFile &&
                    file.name.equals("script.cs", ignoreCase = true) &&
                    file.parentFile?.name.equals("fomod", ignoreCase = true)
            }
    }

    /**
     * Null when dir is not a readable directory; if names differ only by case, listing order
     * decides which entry wins.
     */
    private fun childIgnoreCase(dir: File, name: String): File? =
        dir.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
