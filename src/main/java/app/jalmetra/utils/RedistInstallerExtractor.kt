package app.jalmetra.utils

import android.content.Context
import app.jalmetra.data.GameSource
import app.jalmetra.gamefixes.CabArchive
import app.jalmetra.gamefixes.LibarchiveCabEntryExtractor
import app.jalmetra.service.SteamService
import com.winlator.container.Container
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import timber.log.Timber

/**
 * Places Visual C++ runtime DLLs taken from the redistributable installers a game
 * ships, instead of a hosted archive. Hybrid x86+arm64 files are skipped.
 */
object RedistInstallerExtractor {
    /** Installer files in the container extra, one path per line. */
    const val INSTALLERS_EXTRA = "redist_installers"

    private const val COMPONENTS_ASSET = "wincomponents/wincomponents.json"

    /** The Visual C++ families this can place, by VERSIONINFO major version. */
    internal val FAMILY_MAJOR_VERSIONS = mapOf(
        "vcrun2005" to 8,
        "vcrun2008" to 9,
        "vcrun2010" to 10,
        "vcrun2012" to 11,
        "vcrun2013" to 12,
        "vcrun2022" to 14,
    )

    /** Installers larger than this are skipped. */
    private const val MAX_INSTALLER_BYTES = 200L * 1024 * 1024

    /** Members larger than this are not read as PE files. */
    private const val MAX_PE_BYTES = 32L * 1024 * 1024

    /** How deep [collect] descends into nested members. */
    private const val MAX_MEMBER_DEPTH = 2

    /** Uncompressed bytes one [collect] may unpack, spanning every cabinet in the
     *  file and everything nested under it. */
    private const val MAX_EXTRACTED_BYTES = 512L * 1024 * 1024

    /** Cabinets and members [nestedFamily] probes at most. */
    private const val MAX_PROBE_MEMBERS = 6

    /** Uncompressed bytes [nestedFamily] may unpack. */
    private const val MAX_PROBE_BYTES = 64L * 1024 * 1024

    private const val PROBE_DIR_NAME = "redist-installer-probe"

    private const val WORK_DIR_NAME = "redist-installer-extract"

    /** Bytes of a script that are read. */
    private const val MAX_SCRIPT_BYTES = 65536

    /**
     * Unpacks one candidate cabinet into a scratch directory.
     */
    fun interface CabinetUnpacker {
        /**
         * Unpacks [cabinet] into [destinationDir]. Returns a flat list of
         * (member name, unpacked file).
         */
        fun unpackAll(cabinet: File, destinationDir: File, maxBytes: Long): List<Pair<String, File>>
    }

    /** A version dll reading, with the bytes kept so it can be written out. */
    class InventoryEntry(
        val memberName: String,
        val info: PeVersionReader.Info,
        val bytes: ByteArray,
    )

    /** A runtime dll that may be placed, chosen by [select]. */
    data class Candidate(
        val bytes: ByteArray,
        val name: String,
        val machine: Int,
        val version: Long,
    )

    /**
     * Places [identifier]'s runtime DLLs from the game's own redistributable
     * installers. DLLs for both architectures are required; otherwise the hosted
     * archive is used.
     *
     * @return whether a set of DLLs was placed
     */
    fun placeComponent(
        context: Context,
        container: Container,
        identifier: String,
        windowsDir: File,
    ): Boolean {
        if (identifier !in FAMILY_MAJOR_VERSIONS) return false
        return try {
            val installers = installersFor(container, PreInstallSteps.getGameDir(container))
            if (installers.isEmpty()) {
                Timber.i("No redistributable installers on disk for $identifier, using hosted archive")
                return false
            }
            val components = JSONObject(com.winlator.core.FileUtils.readString(context, COMPONENTS_ASSET))
            val allowedByFamily = FAMILY_MAJOR_VERSIONS.keys.associateWith { allowedDlls(components, it) }
            val workDir = File(context.cacheDir, WORK_DIR_NAME)
            val placed = placeCandidates(
                installers,
                identifier,
                allowedByFamily,
                windowsDir,
                workDir,
                unpacker = CabinetUnpacker(LibarchiveCabEntryExtractor::extractAll),
            )
            val dlls = placed.map { it.name.removeSuffix(".dll") }.distinct()
            when {
                placed.isEmpty() -> {
                    Timber.i("Redistributable installers gave no $identifier DLLs, using hosted archive")
                    false
                }
                !coversBothArchitectures(placed) -> {
                    Timber.i("Redistributable installers gave $identifier DLLs for one architecture only " +
                        "(${dlls.joinToString()}), using hosted archive")
                    false
                }
                else -> {
                    Timber.i("Placed $identifier from game installers: ${dlls.joinToString()}")
                    true
                }
            }
        } catch (e: Exception) {
            Timber.w(e, "Extracting $identifier from game installers failed, using hosted archive")
            false
        }
    }

    /**
     * The files to read redistributables out of, in the order worth trying them:
     * the container extra, then the run steps of a Steam app's install script,
     * then the Steamworks _CommonRedist\vcredist layout.
     */
    fun installersFor(container: Container, gameDir: File?): List<File> {
        val fromExtra = container.getExtra(INSTALLERS_EXTRA, "")
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { File(it) }
        val gameDir = gameDir?.takeIf { it.isDirectory }
        val fromScripts = if (gameDir != null && isSteam(container)) {
            scriptStepInstallers(gameDir, runCatching {
                SteamService.getAppInfoOf(ContainerUtils.extractGameIdFromContainerId(container.id))?.installScript
            }.getOrNull())
        } else {
            emptyList()
        }
        val fromLayout = gameDir?.let { steamworksLayoutInstallers(it) }.orEmpty()
        if (fromExtra.isNotEmpty()) Timber.d("Redistributable installers from container extra: $fromExtra")
        if (fromScripts.isNotEmpty()) Timber.d("Redistributable installers from install scripts: $fromScripts")
        if (fromLayout.isNotEmpty()) Timber.d("Redistributable installers from _CommonRedist/vcredist: $fromLayout")
        return expandInstallers(fromExtra + fromScripts + fromLayout)
    }

    /**
     * The files a Steam install script's run-process steps point at.
     */
    fun scriptStepInstallers(gameDir: File, scriptName: String?): List<File> =
        expandInstallers(SteamInstallScriptRegistry.runProcessSteps(gameDir, scriptName).mapNotNull { it.file })

    /**
     * Which Visual C++ families the installers carry, read through [PeVersionReader].
     * An installer whose own VERSIONINFO names no family has the installers inside
     * its cabinets probed, unpacked by [unpacker] into [workDir].
     */
    fun familiesOf(
        installers: List<File>,
        workDir: File = File(System.getProperty("java.io.tmpdir") ?: ".", PROBE_DIR_NAME),
        unpacker: CabinetUnpacker = CabinetUnpacker { cabinet, destinationDir, maxBytes ->
            LibarchiveCabEntryExtractor.extractAll(cabinet, destinationDir, maxBytes)
        },
    ): Set<String> {
        val families = mutableSetOf<String>()
        for (installer in installers) {
            val info = PeVersionReader.read(installer) ?: continue
            if (isNotAVcRuntime(installer.name, info)) continue
            val family = vcFamily(info)
                ?: if (installer.length() <= MAX_INSTALLER_BYTES) nestedFamily(installer, workDir, unpacker) else null
            if (family == null) {
                Timber.d("${installer.name} version ${info.majorVersion} is not a VC runtime")
                continue
            }
            Timber.i("${installer.name} is a $family installer")
            families.add(family)
        }
        return families
    }

    /**
     * Whether an installer's product strings name something other than a Visual
     * C++ runtime, such as .NET, DirectX, PhysX or OpenAL.
     */
    private fun isNotAVcRuntime(name: String, info: PeVersionReader.Info): Boolean {
        val product = listOfNotNull(info.strings["ProductName"], info.strings["FileDescription"])
            .firstOrNull { it.contains(NOT_A_VC_RUNTIME) } ?: return false
        Timber.d("$name installs '$product', not a VC runtime")
        return true
    }

    /**
     * The family an installer carries: by its major version, then by the year in
     * its product name.
     */
    private fun vcFamily(info: PeVersionReader.Info): String? =
        info.majorVersion?.let { major -> FAMILY_MAJOR_VERSIONS.entries.firstOrNull { it.value == major }?.key }
            ?: info.strings["ProductName"].orEmpty()
                .let { VC_PRODUCT.find(it)?.groupValues?.get(1)?.toIntOrNull()?.let(VcRedistYears::component) }

    /**
     * The family of the first runtime installer found inside [installer]'s
     * cabinets, within [MAX_PROBE_MEMBERS] and [MAX_PROBE_BYTES].
     */
    private fun nestedFamily(installer: File, workDir: File, unpacker: CabinetUnpacker): String? {
        workDir.deleteRecursively()
        try {
            if (!workDir.mkdirs()) return null
            var budget = MAX_PROBE_BYTES
            var probed = 0
            for (location in CabArchive.locateAll(installer)) {
                if (budget <= 0 || probed >= MAX_PROBE_MEMBERS) break
                val cabinet = File(workDir, "probe-${location.offset}" + ".cab")
                val members = try {
                    CabArchive.slice(installer, location, cabinet)
                    CabArchive.normalizeFileTable(cabinet)
                    unpacker.unpackAll(cabinet, File(workDir, "probe-${location.offset}"), budget)
                } catch (e: Exception) {
                    Timber.d(e, "Probing cabinet at ${location.offset} of ${installer.name} failed")
                    emptyList()
                } finally {
                    cabinet.delete()
                }
                budget -= members.sumOf { it.second.length() }
                for ((memberName, member) in members
                    .filter { (name, _) ->
                        name.endsWith(".exe", ignoreCase = true) ||
                            name.endsWith(".msi", ignoreCase = true)
                    }
                    .sortedBy { it.first.lowercase() }
                ) {
                    if (probed >= MAX_PROBE_MEMBERS) break
                    probed++
                    if (!isPortableExecutable(member)) continue
                    val info = PeVersionReader.read(member) ?: continue
                    if (isNotAVcRuntime(memberName, info)) continue
                    val family = vcFamily(info) ?: continue
                    Timber.d("${installer.name} carries $memberName, a $family installer")
                    return family
                }
            }
            return null
        } finally {
            workDir.deleteRecursively()
        }
    }

    /**
     * Replaces each script with the installers it names, and keeps each existing
     * installer file once.
     */
    internal fun expandInstallers(files: List<File>): List<File> {
        val seen = mutableSetOf<String>()
        return files
            .flatMap { file ->
                if (file.extension.lowercase() in SCRIPT_EXTENSIONS) scriptTargets(file) else listOf(file)
            }
            // File.equals is textual, so the same installer reached by two paths is
            // told apart by its canonical path.
            .filter { it.isFile && it.extension.lowercase() in INSTALLER_EXTENSIONS && seen.add(runCatching { it.canonicalPath }.getOrDefault(it.absolutePath)) }
    }

    /**
     * The installers a script names, followed by the installer files beside it.
     */
    internal fun scriptTargets(script: File): List<File> {
        val dir = script.parentFile ?: return emptyList()
        // Only the start of the script is read.
        val body = runCatching {
            FileInputStream(script).use { input ->
                val buffer = ByteArray(MAX_SCRIPT_BYTES)
                var total = 0
                while (total < buffer.size) {
                    val read = input.read(buffer, total, buffer.size - total)
                    if (read <= 0) break
                    total += read
                }
                String(buffer, 0, total, Charsets.ISO_8859_1)
            }
        }.getOrNull() ?: ""
        val named = SCRIPT_TOKEN.findAll(body)
            .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            .filter { token -> SCRIPT_TARGET_EXTENSIONS.any { token.lowercase().endsWith(".$it") } }
            .mapNotNull { resolveScriptPath(dir, it) }
            .toList()
        // When the script names nothing, only siblings that look like installers are taken.
        val siblings = (dir.listFiles().orEmpty().toList())
            .filter { it.isFile && it.extension.lowercase() in SCRIPT_TARGET_EXTENSIONS }
            .filter { named.isNotEmpty() || looksLikeInstaller(it) }
            .sortedBy { it.name.lowercase() }
        Timber.d("${script.name} names $named, siblings $siblings")
        return named + siblings
    }

    /** The packages a script installs by their well-known names. */
    internal fun looksLikeInstaller(file: File): Boolean {
        val name = file.name.lowercase()
        return name.endsWith(".msi") || INSTALLER_NAME_PREFIXES.any { name.startsWith(it) }
    }

    /**
     * Resolves a token as a path relative to the script's directory, matching each
     * segment case-insensitively. Environment variables, drive-qualified paths and
     * ".." are declined.
     */
    private fun resolveScriptPath(dir: File, token: String): File? {
        val relative = token.replace(SCRIPT_DIR_VARIABLE, "").trimStart('\\', '/')
        if ('%' in relative || relative.length >= 2 && relative[1] == ':') return null
        var node = dir
        for (segment in relative.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }) {
            if (segment == "..") return null
            node = node.listFiles()?.firstOrNull { it.name.equals(segment, ignoreCase = true) } ?: return null
        }
        return node.takeIf { it.isFile }
    }

    /** Whether the container belongs to a Steam game; an id that does not parse is not. */
    private fun isSteam(container: Container): Boolean = runCatching {
        ContainerUtils.extractGameSourceFromContainerId(container.id)
    }.getOrNull() == GameSource.STEAM

    /** The Steamworks _CommonRedist\vcredist layout. */
    internal fun steamworksLayoutInstallers(gameDir: File): List<File> {
        val vcredist = childDir(gameDir, "_CommonRedist")
            ?.let { childDir(it, "vcredist") } ?: return emptyList()
        return vcredist.listFiles()
            .orEmpty()
            .filter { it.isDirectory }
            .sortedBy { it.name.lowercase() }
            .flatMap { installerDir ->
                installerDir.listFiles()
                    .orEmpty()
                    .filter { it.isFile && it.name.endsWith(".exe", ignoreCase = true) }
                    .sortedBy { it.name.lowercase() }
            }
    }

    /**
     * The known installers under Engine\Extras\Redist, each level matched
     * case-insensitively.
     */
    fun unrealLayoutInstallers(gameDir: File): List<File> {
        var dirs = listOf(gameDir)
        for (name in UNREAL_REDIST_PATH) dirs = dirs.flatMap { childDirs(it, name) }
        return dirs
            .flatMap { it.listFiles().orEmpty().toList() }
            .filter { it.isFile && it.name.lowercase() in UNREAL_INSTALLERS }
            .sortedBy { it.name.lowercase() }
    }

    /** The lowercased names [components] lists for [family], without [NEVER_PLACED]. */
    internal fun allowedDlls(components: JSONObject, family: String): Set<String> {
        val names = components.optJSONArray(family) ?: return emptySet()
        return (0 until names.length())
            .map { names.getString(it).lowercase() }
            .filterNot { it.endsWith(".exe") }
            .map { it + ".dll" }
            .filterNot { it.matches(NEVER_PLACED) }
            .toSet()
    }

    /** Inventories by installer content key. Cleared by [clearCache]. */
    private val inventories = ConcurrentHashMap<String, List<InventoryEntry>>()

    /** Content keys by path, length and modification time. */
    private val contentKeys = ConcurrentHashMap<String, String>()

    /** Forgets cached inventories and content keys. */
    fun clearCache() {
        inventories.clear()
        contentKeys.clear()
    }

    /** Whether [placed] holds DLLs for both x64 and x86. */
    internal fun coversBothArchitectures(placed: List<Candidate>): Boolean {
        val machines = placed.map { it.machine }.toSet()
        return machines.containsAll(listOf(MACHINE_AMD64, MACHINE_I386))
    }

    /**
     * The highest of [fileVersions] in the Visual C++ 2022 generation, or null.
     */
    internal fun vcRuntimeVersionFor(fileVersions: Collection<Long>): SteamInstallScriptRegistry.VcRuntimeVersion? {
        val major = FAMILY_MAJOR_VERSIONS.getValue(VC2022_FAMILY)
        return fileVersions
            .filter { (it ushr 48).toInt() == major }
            .maxOrNull()
            ?.let { SteamInstallScriptRegistry.VcRuntimeVersion.fromFileVersion(it) }
    }

    /**
     * Records for [prefixDir] the version of the Visual C++ 2022 runtime DLLs found
     * in [windowsDir].
     */
    fun recordVcRuntime(identifier: String, windowsDir: File, prefixDir: File) {
        if (identifier != VC2022_FAMILY) return
        try {
            val fileVersions = listOf("system32", "syswow64").flatMap { arch ->
                VC_RUNTIME_DLLS.map { File(File(windowsDir, arch), it) }
            }.filter(File::isFile).mapNotNull { PeVersionReader.read(it)?.fileVersion }
            vcRuntimeVersionFor(fileVersions)?.let { SteamInstallScriptRegistry.raiseVcRuntimeVersion(prefixDir, it) }
        } catch (e: Exception) {
            Timber.w(e, "Failed to record the VC runtime version")
        }
    }

    private fun contentKey(installer: File): String {
        val identity = "${runCatching { installer.canonicalPath }.getOrDefault(installer.absolutePath)}:" +
            "${installer.length()}:${installer.lastModified()}"
        return contentKeys.getOrPut(identity) {
            val hash = MessageDigest.getInstance("SHA-256").run {
                installer.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        update(buffer, 0, read)
                    }
                }
                digest().joinToString("") { "%02x".format(it) }
            }
            "${installer.length()}:$hash"
        }
    }

    /**
     * Unpacks and places the DLLs one family needs.
     *
     * @return the names of the DLLs placed
     */
    internal fun place(
        installers: List<File>,
        family: String,
        allowedByFamily: Map<String, Set<String>>,
        windowsDir: File,
        workDir: File,
        cache: MutableMap<String, List<InventoryEntry>> = inventories,
        unpacker: CabinetUnpacker,
    ): List<String> =
        placeCandidates(installers, family, allowedByFamily, windowsDir, workDir, cache, unpacker)
            .map { it.name.removeSuffix(".dll") }
            .distinct()

    private fun placeCandidates(
        installers: List<File>,
        family: String,
        allowedByFamily: Map<String, Set<String>>,
        windowsDir: File,
        workDir: File,
        cache: MutableMap<String, List<InventoryEntry>> = inventories,
        unpacker: CabinetUnpacker,
    ): List<Candidate> {
        val major = FAMILY_MAJOR_VERSIONS[family] ?: return emptyList()
        val allowed = allowedByFamily[family].orEmpty()
        if (allowed.isEmpty()) return emptyList()
        // Stems of every family, since the cached inventory serves them all.
        val inventoryStems = allowedByFamily.values.flatten().map { it.removeSuffix(".dll") }.toSet()
        val candidates = installers.flatMap { installer ->
            if (!installer.isFile) {
                Timber.d("Skipping missing installer ${installer.absolutePath}")
                return@flatMap emptyList()
            }
            if (installer.length() > MAX_INSTALLER_BYTES) {
                Timber.i("Skipping ${installer.name}, larger than $MAX_INSTALLER_BYTES bytes")
                return@flatMap emptyList()
            }
            // A VERSIONINFO naming another generation is that generation's installer.
            val installerInfo = PeVersionReader.read(installer)
            val installerMajor = installerInfo?.majorVersion
            if (installerMajor != null && installerMajor in FAMILY_MAJOR_VERSIONS.values && installerMajor != major) {
                Timber.d("Skipping ${installer.name}, version $installerMajor is not $family")
                return@flatMap emptyList()
            }
            // Installers of .NET or Framework products are skipped.
            val elsewhere = listOfNotNull(
                installerInfo?.strings?.get("ProductName"),
                installerInfo?.strings?.get("FileDescription"),
            ).firstOrNull { it.contains(NON_VC_PRODUCT) }
            if (elsewhere != null) {
                Timber.i("Skipping ${installer.name} for $family, it installs '$elsewhere'")
                return@flatMap emptyList()
            }
            val key = contentKey(installer)
            val inventory = cache.getOrPut(key) { inventory(installer, inventoryStems, workDir, unpacker) }
            inventory.mapNotNull { identify(it, family, major, allowed) }
                .also { Timber.i("Found ${it.size} $family DLLs in ${installer.absolutePath}") }
        }

        val selected = select(candidates)
        selected.forEach { candidate ->
            val archDir = if (candidate.machine == MACHINE_AMD64) "system32" else "syswow64"
            val out = File(File(windowsDir, archDir), candidate.name).apply { parentFile?.mkdirs() }
            out.writeBytes(candidate.bytes)
            Timber.d("Placed ${candidate.name} ${versionString(candidate.version)} into $archDir")
        }
        return selected
    }

    private fun inventory(installer: File, stems: Set<String>, workDir: File, unpacker: CabinetUnpacker): List<InventoryEntry> {
        workDir.deleteRecursively()
        return try {
            if (!workDir.mkdirs()) {
                Timber.w("Cannot create ${workDir.absolutePath}")
                return emptyList()
            }
            val entries = mutableListOf<InventoryEntry>()
            try {
                collect(installer, depth = 0, stems, workDir, unpacker, Budget(MAX_EXTRACTED_BYTES), entries)
            } catch (e: Exception) {
                // Entries found before the failure are kept.
                Timber.w(e, "Unpacking ${installer.name} failed")
            }
            Timber.i("Unpacked ${installer.absolutePath}: ${entries.size} runtime DLLs")
            entries
        } finally {
            workDir.deleteRecursively()
        }
    }

    /**
     * Bytes [collect] may still unpack, shared across the whole descent.
     */
    private class Budget(var remaining: Long)

    /**
     * Inventories the runtime DLLs in [source]'s cabinets, descending into members
     * that are not runtime DLLs up to [MAX_MEMBER_DEPTH].
     */
    private fun collect(
        source: File,
        depth: Int,
        stems: Set<String>,
        workDir: File,
        unpacker: CabinetUnpacker,
        budget: Budget,
        entries: MutableList<InventoryEntry>,
    ) {
        val cabinets = CabArchive.locateAll(source)
        if (cabinets.isNotEmpty()) Timber.d("${source.name}: ${cabinets.size} cabinets at depth $depth")
        for (location in cabinets) {
            if (budget.remaining <= 0) {
                Timber.w("Extraction budget used up, stopping at ${source.name}")
                return
            }
            val slot = File(workDir, "$depth-${location.offset}-${System.nanoTime()}")
            val cabinet = File(slot.path + ".cab")
            val members = try {
                CabArchive.slice(source, location, cabinet)
                if (CabArchive.normalizeFileTable(cabinet)) {
                    Timber.i("Collapsed aliased entries of the cabinet at ${location.offset} in ${source.name}")
                }
                unpacker.unpackAll(cabinet, slot, budget.remaining)
            } catch (e: Exception) {
                // One bad cabinet is skipped.
                Timber.w(e, "Cabinet at ${location.offset} in ${source.name} could not be unpacked")
                emptyList()
            } finally {
                cabinet.delete()
            }
            if (members.isEmpty()) Timber.w("Cabinet at ${location.offset} in ${source.name} gave no entries")
            // Charged before the members are read, so the next cabinet starts from what is left.
            budget.remaining -= members.sumOf { (_, file) -> file.length() }
            for ((memberName, member) in members) {
                val entry = if (member.length() <= MAX_PE_BYTES && isPortableExecutable(member)) {
                    inventoryEntry(member, memberName, stems)
                } else {
                    null
                }
                when {
                    entry != null -> entries.add(entry)
                    depth < MAX_MEMBER_DEPTH -> {
                        try {
                            collect(member, depth + 1, stems, workDir, unpacker, budget, entries)
                        } catch (e: Exception) {
                            Timber.d(e, "Scanning ${memberName} from ${source.name} failed")
                        }
                    }
                }
                member.delete()
            }
        }
    }

    /** Reads a file as a version dll. Packages carry plenty of files that are not. */
    private fun inventoryEntry(file: File, memberName: String, stems: Set<String>): InventoryEntry? {
        val info = PeVersionReader.read(file) ?: return null
        if (info.machine != MACHINE_I386 && info.machine != MACHINE_AMD64) return null
        // Only Visual C++ generations.
        val major = info.majorVersion ?: return null
        if (major !in FAMILY_MAJOR_VERSIONS.values) return null
        if (nameCandidates(info, memberName).none { it in stems }) return null
        // Hybrid x86+arm64 files are skipped.
        if (info.hybrid) {
            Timber.d("Ignoring $memberName")
            return null
        }
        return InventoryEntry(memberName, info, file.readBytes())
    }

    /**
     * The candidate an inventory entry makes for [family], or null when its name is
     * not allowed or its version is of another generation.
     */
    internal fun identify(entry: InventoryEntry, family: String, major: Int, allowed: Set<String>): Candidate? {
        val info = entry.info
        // [allowed] names are compared by stem.
        val allowedStems = allowed.map { it.removeSuffix(".dll") }.toSet()
        // Version-info names come before the member name.
        val name = nameCandidates(info, entry.memberName)
            .firstOrNull { it in allowedStems }?.plus(".dll") ?: return null
        if (name.matches(NEVER_PLACED)) return null
        val version = info.fileVersion ?: return null
        if (info.majorVersion != major) {
            Timber.d("Ignoring $name ${versionString(version)} from ${entry.memberName}, not $family")
            return null
        }
        return Candidate(entry.bytes, name, info.machine, version)
    }

    /**
     * Names from the VERSIONINFO first, then the normalized member name.
     */
    internal fun nameCandidates(info: PeVersionReader.Info, memberName: String): List<String> {
        val original = info.strings["OriginalFilename"]?.let(::fileStem)
        val internal = info.strings["InternalName"]?.let(::fileStem)
        return listOfNotNull(
            original,
            internal,
            original?.removeSuffix(".dll"),
            internal?.removeSuffix(".dll"),
            normalizeMemberName(memberName),
        ).filter { it.isNotEmpty() }.distinct()
    }

    internal fun normalizeMemberName(memberName: String): String {
        var result = memberName.substringAfterLast('/').substringAfterLast('\\').lowercase()
        result = result.removePrefix(MEMBER_PREFIXES.firstOrNull { result.startsWith(it) } ?: "")
        result.indexOf(".dll").takeIf { it > 0 }?.let { result = result.substring(0, it) }
        return result.removeSuffix(MEMBER_SUFFIXES.firstOrNull { result.endsWith(it) } ?: "")
    }

    /**
     * The lowercased file stem of a VERSIONINFO file-name string.
     */
    private fun fileStem(name: String): String =
        name.trim()
            .substringAfterLast('\\')
            .lowercase()
            .removeSuffix(".mui")

    /**
     * One candidate per (name, architecture), the newest by file version, in a
     * deterministic order so the placed set is stable.
     */
    internal fun select(candidates: List<Candidate>): List<Candidate> =
        candidates.groupBy { it.name to it.machine }
            .values
            .map { variants -> variants.reduce { best, next -> if (best.version < next.version) next else best } }
            .sortedWith(compareBy({ it.machine }, { it.name }))

    private fun isPortableExecutable(file: File): Boolean = runCatching {
        FileInputStream(file).use { input ->
            val header = ByteArray(2)
            input.read(header) == 2 && header[0] == 'M'.code.toByte() && header[1] == 'Z'.code.toByte()
        }
    }.getOrDefault(false)

    private fun childDir(parent: File, name: String): File? =
        parent.listFiles()?.firstOrNull { it.isDirectory && it.name.equals(name, ignoreCase = true) }

    private fun childDirs(parent: File, name: String): List<File> =
        parent.listFiles().orEmpty().filter { it.isDirectory && it.name.equals(name, ignoreCase = true) }

    /** A packed file version as its four dotted parts. */
    private fun versionString(version: Long): String =
        listOf(
            version ushr 48,
            version ushr 32 and 0xffffL,
            version ushr 16 and 0xffffL,
            version and 0xffffL,
        ).joinToString(".")

    // IMAGE_FILE_MACHINE_I386.
    private const val MACHINE_I386 = 0x014c

    // IMAGE_FILE_MACHINE_AMD64.
    private const val MACHINE_AMD64 = 0x8664

    private val NEVER_PLACED = Regex(
        """(?i)^(ucrtbase|api-ms-win-.*|vcruntime140_threads)\.dll$""",
    )

    /** Product names that mark a Visual C++ installer, or something else. */
    private val VC_PRODUCT = Regex("""(?i)Visual C\+\+ (20\d\d)""")
    private val NON_VC_PRODUCT = Regex("""(?i)\.NET|Framework""")
    private val NOT_A_VC_RUNTIME = Regex("""(?i)\.NET|Framework|DirectX|PhysX|OpenAL""")

    private val SCRIPT_TOKEN = Regex("""(?:"([^"]+)")|([^\s"]+)""")

    private val INSTALLER_NAME_PREFIXES = listOf("vc_redist", "vcredist", "dxsetup", "oalinst", "physx")

    private val INSTALLER_EXTENSIONS = setOf("exe", "msi", "cab")
    private val SCRIPT_EXTENSIONS = setOf("cmd", "bat")
    private val SCRIPT_TARGET_EXTENSIONS = setOf("exe", "msi")

    private val SCRIPT_DIR_VARIABLE = Regex("(?i)%~dp0")

    private val UNREAL_REDIST_PATH = listOf("Engine", "Extras", "Redist", "en-us")
    private val UNREAL_INSTALLERS = setOf(
        "ue4prereqsetup_x64.exe",
        "ue4prereqsetup_x86.exe",
        "ueprereqsetup_x64.exe",
        "ueprereqsetup_x86.exe",
        "vc_redist.x64.exe",
        "vc_redist.x86.exe",
    )
    private val MEMBER_PREFIXES = listOf("f_central_", "fl_", "f_", "_")
    private val MEMBER_SUFFIXES = listOf("_x86", "_x64", "_amd64", "_arm64", "_ia64", "_dll")

    private const val VC2022_FAMILY = "vcrun2022"
    private val VC_RUNTIME_DLLS = listOf("msvcp140.dll", "vcruntime140.dll")
}
