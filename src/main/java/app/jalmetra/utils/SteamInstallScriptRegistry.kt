package app.jalmetra.utils

import com.winlator.core.WineRegistryEditor
import `in`.dragonbra.javasteam.types.KeyValue
import java.io.File
import java.util.Locale
import timber.log.Timber

/**
 * Steam install scripts (`installscript.vdf`): the processes their "Run Process" sections run, and
 * the registry record of the Visual C++ runtime that those installers check before they run.
 */
object SteamInstallScriptRegistry {
    /** One run step: its section's name, the installer it runs (null when it isn't in the game's folder) and its arguments. */
    data class RunProcessStep(val name: String, val file: File?, val command: String)

    /** A Visual C++ 2015–2022 runtime version, as its DLLs' file version has it. */
    data class VcRuntimeVersion(val major: Int, val minor: Int, val build: Int, val revision: Int) : Comparable<VcRuntimeVersion> {
        override fun compareTo(other: VcRuntimeVersion): Int =
            compareValuesBy(this, other, { it.major }, { it.minor }, { it.build }, { it.revision })

        val text: String get() = "v$major.$minor.$build.%02d".format(Locale.ROOT, revision)

        companion object {
            fun fromFileVersion(version: Long) = VcRuntimeVersion(
                (version ushr 48).toInt(), (version ushr 32 and 0xffff).toInt(), (version ushr 16 and 0xffff).toInt(), (version and 0xffff).toInt(),
            )
        }
    }

    private const val INSTALL_SCRIPT = "installscript.vdf"
    private const val INSTALL_DIR = "%INSTALLDIR%"
    private val PROCESS = Regex("(?i)^process\\s*(\\d+)$")

    /** The run steps of the script [scriptName] names in [gameDir], or, when it names none there, of the scripts in its `_CommonRedist`. */
    fun runProcessSteps(gameDir: File, scriptName: String?): List<RunProcessStep> {
        val scripts = scriptName?.takeIf { it.isNotBlank() }?.let { RedistPaths.resolve(gameDir, it)?.takeIf(File::isFile) }?.let(::listOf)
            ?: findCommonRedistScripts(gameDir)
        return scripts.flatMap { parseRunProcessSteps(gameDir, it) }
    }

    private fun findCommonRedistScripts(gameDir: File): List<File> =
        RedistPaths.child(gameDir, "_CommonRedist")?.takeIf { it.isDirectory }?.walkTopDown()?.maxDepth(3)
            ?.filter { it.isFile && it.name.equals(INSTALL_SCRIPT, ignoreCase = true) }
            ?.sortedWith(SteamInstallScriptRegistryFindCommonRedistScriptsComparator())?.toList().orEmpty()

    private fun parseRunProcessSteps(gameDir: File, script: File): List<RunProcessStep> {
        val root = KeyValue()
        if (!runCatching { script.inputStream().use { root.readAsText(it) } }.getOrDefault(false)) {
            Timber.w("Unreadable install script ${script.path}")
            return emptyList()
        }
        val runProcess = root.children.plus(root).firstOrNull { it.name.equals("Run Process", ignoreCase = true) }
            ?: root.children.flatMap { it.children }.firstOrNull { it.name.equals("Run Process", ignoreCase = true) }
            ?: return emptyList()
        return runProcess.children.flatMap { section ->
            section.children.mapNotNull { entry ->
                val index = PROCESS.matchEntire(entry.name.orEmpty())?.groupValues?.get(1)?.toInt() ?: return@mapNotNull null
                Triple(index, entry.value.orEmpty(), section.children.firstOrNull { it.name.equals("command $index", ignoreCase = true) }?.value.orEmpty())
            }.sortedWith(SteamInstallScriptRegistryParseRunProcessStepsComparator()).map { (_, path, command) ->
                val relative = path.takeIf { it.startsWith(INSTALL_DIR, ignoreCase = true) }?.substring(INSTALL_DIR.length)
                RunProcessStep(section.name.orEmpty(), relative?.let { RedistPaths.resolve(gameDir, it) }?.takeIf(File::isFile), command)
            }
        }
    }

    private fun runtimeKeys() = listOf(
        "Software\\Microsoft\\VisualStudio\\14.0\\VC\\Runtimes\\x64",
        "Software\\Wow6432Node\\Microsoft\\VisualStudio\\14.0\\VC\\Runtimes\\x86",
    )

    /** Records [version] as the prefix's installed Visual C++ runtime, unless a newer one is recorded. */
    fun raiseVcRuntimeVersion(prefixDir: File, version: VcRuntimeVersion) {
        WineRegistryEditor(File(prefixDir, "system.reg")).use { editor ->
            editor.setCreateKeyIfNotExist(true)
            for (key in runtimeKeys()) {
                val recorded = VcRuntimeVersion(
                    editor.getDwordValue(key, "Major", 0), editor.getDwordValue(key, "Minor", 0),
                    editor.getDwordValue(key, "Bld", 0), editor.getDwordValue(key, "Rbld", 0),
                )
                if (recorded >= version) continue
                editor.setDwordValue(key, "Installed", 1)
                editor.setDwordValue(key, "Major", version.major)
                editor.setDwordValue(key, "Minor", version.minor)
                editor.setDwordValue(key, "Bld", version.build)
                editor.setDwordValue(key, "Rbld", version.revision)
                editor.setStringValue(key, "Version", version.text)
            }
        }
    }
}
