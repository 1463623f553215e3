package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementMode
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.xupermax.PatchCore
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.Serializable

/** A game file that a mod install backed up before writing over it. */
typealias ModPlacementManifest = ModOverwriteManifest

/** Windows paths ignore case: two paths are the same file when their keys are equal. */
object WindowsPathIdentity {
    fun absoluteKey(file: File): String =
        file.absoluteFile.normalize().path.replace('\\', '/').lowercase(Locale.ROOT)

    /** [path] under [root], each folder and file named as one that is already there in another case. */
    fun existing(root: File, path: String): File = path.split('/').filter(String::isNotEmpty).fold(root) { dir, name ->
        File(dir, name).takeIf { it.exists() } ?: dir.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: File(dir, name)
    }
}

/**
 * A reviewed placement: each mod file (relative to the extracted mod) and where it goes. A plan
 * that drops binaries into the game's root ([riskyRoot]) is complete only once the user approves it.
 */
@Serializable
data class ModInstallPlan(
    val files: List<PlannedModFile>,
    val riskyRoot: Boolean = false,
    val riskyRootApproved: Boolean = false,
) {
    fun isComplete(): Boolean = files.none { it.status == PlannedFileStatus.UNRESOLVED } && (!riskyRoot || riskyRootApproved)

    fun withRiskyRootApproval(approved: Boolean): ModInstallPlan = copy(riskyRootApproved = approved)
}

/** Whether a reviewed plan places a file, or leaves it for the user to place. */
@Serializable
enum class PlannedFileStatus { PLACED, UNRESOLVED }

/** One file of a reviewed placement; [mode] holds a [ModPlacementMode] name, [normalizedTargetKey] the target's key once resolved. */
@Serializable
data class PlannedModFile(
    val sourceRelativePath: String,
    val targetRoot: String,
    val targetRelativePath: String,
    val mode: String,
    val status: PlannedFileStatus = PlannedFileStatus.PLACED,
    val normalizedTargetKey: String? = null,
)

/** One file operation of a deploy. */
data class ModPlannedEntry(
    val source: File,
    val target: File,
    val mode: ModPlacementMode,
    val targetRoot: String,
    val targetRelativePath: String,
    val sourceRelativePath: String,
    val targetExistedBefore: Boolean,
    val root: File,
)

/** One file a deploy places, with the key that identifies its target. */
data class ModPlannedFile(
    val source: File,
    val target: File,
    val mode: ModPlacementMode,
    val sourceRelativePath: String,
    val targetExistedBefore: Boolean,
    val root: File,
    val targetRoot: String,
    val targetRelativePath: String,
) {
    val normalizedTargetKey: String get() = WindowsPathIdentity.absoluteKey(target)
}

/** What a deploy will do; with [errors] it is not complete and nothing may be written. */
data class ModMaterializationPlan(
    val installId: String,
    val operations: List<ModPlannedEntry>,
    val errors: Map<String, String>,
    val reviewedPlan: ModInstallPlan,
) {
    val files: List<ModPlannedFile>
        get() = operations.map {
            ModPlannedFile(it.source, it.target, it.mode, it.sourceRelativePath, it.targetExistedBefore, it.root, it.targetRoot, it.targetRelativePath)
        }
    val isComplete: Boolean get() = errors.isEmpty()
}

/** A planned target that something occupies already. */
data class ModPlacementConflict(val sourcePath: String, val targetPath: String, val directory: Boolean)

data class ModPlacementResult(
    val filesCreated: Int,
    val filesSkipped: Int,
    val filesBackedUp: Int,
    val errors: Map<String, String>,
    val manifests: List<ModPlacementManifest>,
    val skippedPaths: List<String> = emptyList(),
)

/** The file work of a deploy: planning it from an install's recipes and placing, restoring and removing files. */
object ModMaterializer {
    const val GAME_DIR = "GAME_DIR"
    private const val INSTALL_MARKER = ".jalmetra_mod_install"

    class CopyResult(val created: Int, val backedUp: Int, val manifests: List<ModPlacementManifest>)

    /**
     * The install's files and their targets, from [reviewedPlan] when given, else from its enabled
     * recipes. A plan made before a deploy ([dryRun]) records which targets exist already, so a
     * rollback leaves them; a plan for removal or repair, made after, takes none as pre-existing.
     */
    fun materializationPlan(
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File,
        winePrefix: String?,
        dryRun: Boolean = true,
        reviewedPlan: ModInstallPlan? = null,
    ): ModMaterializationPlan {
        val sourceRoot = File(install.extractedPath)
        val errors = linkedMapOf<String, String>()
        val plan = reviewedPlan ?: ModInstallPlan(recipes.filter { it.enabled }.flatMap { planRecipe(sourceRoot, it, errors) })
        // Each file's target, resolved once: finding a folder's name in another case lists the folder.
        val targets = hashMapOf<PlannedModFile, File>()
        val resolved = plan.files.map { file ->
            if (file.status != PlannedFileStatus.PLACED) return@map file
            val root = targetRootDir(file.targetRoot, gameRootDir, winePrefix)
            val source = File(sourceRoot, file.sourceRelativePath)
            val mode = runCatching { ModPlacementMode.valueOf(file.mode) }.getOrNull()
            val target = root?.let { WindowsPathIdentity.existing(it, file.targetRelativePath) }
            when {
                root == null -> errors["${file.targetRoot}:${file.targetRelativePath}"] = "Unknown target root ${file.targetRoot}"
                mode == null -> errors["${file.targetRoot}:${file.targetRelativePath}"] = "Unknown placement mode ${file.mode}"
                !source.isFile -> errors[source.absolutePath] = "Source file is missing"
                !within(root, target!!) -> errors["${file.targetRoot}:${file.targetRelativePath}"] = "Target leaves its root"
            }
            file.copy(normalizedTargetKey = target?.let(WindowsPathIdentity::absoluteKey)).also { copy -> target?.let { targets[copy] = it } }
        }
        val operations = if (errors.isNotEmpty()) emptyList() else resolved.filter { it.status == PlannedFileStatus.PLACED }.map { file ->
            val root = targetRootDir(file.targetRoot, gameRootDir, winePrefix)!!
            val target = targets.getValue(file)
            ModPlannedEntry(
                File(sourceRoot, file.sourceRelativePath), target, ModPlacementMode.valueOf(file.mode), file.targetRoot,
                file.targetRelativePath, file.sourceRelativePath,
                dryRun && (target.exists() || Files.isSymbolicLink(target.toPath())), root,
            )
        }
        val duplicates = operations.groupBy { WindowsPathIdentity.absoluteKey(it.target) }.filterValues { it.size > 1 }
        duplicates.values.forEach { errors[it.first().target.absolutePath] = "${it.size} mod files go to this target" }
        return ModMaterializationPlan(install.installId, operations, errors, plan.copy(files = resolved))
    }

    private fun planRecipe(sourceRoot: File, recipe: ModPlacementRecipe, errors: MutableMap<String, String>): List<PlannedModFile> {
        val mode = recipe.mode
        val base = File(sourceRoot, recipe.sourceSubpath)
        if (!within(sourceRoot, base) || !base.exists()) {
            errors["${recipe.targetRoot}:${recipe.sourceSubpath}"] = "Recipe source ${recipe.sourceSubpath} can't be placed"
            return emptyList()
        }
        val targetDir = recipe.targetRelativePath.trim('/')
        if (base.isFile) {
            val name = recipe.targetFileName.ifBlank { base.name }
            return listOf(PlannedModFile(relative(sourceRoot, base), recipe.targetRoot, join(targetDir, name), mode))
        }
        return base.walkTopDown().filter { it.isFile && it.name != INSTALL_MARKER }.sortedBy { relative(base, it) }.mapNotNull { file ->
            val segments = relative(base, file).split('/').drop(recipe.stripPrefixSegments)
            if (segments.isEmpty()) return@mapNotNull null
            val inner = (if (recipe.includeSourceDirectory) listOf(base.name) else emptyList()) + segments
            PlannedModFile(relative(sourceRoot, file), recipe.targetRoot, join(targetDir, inner.joinToString("/")), mode)
        }.toList()
    }

    private fun targetRootDir(root: String, gameRootDir: File, winePrefix: String?): File? = when (root) {
        GAME_DIR -> gameRootDir
        "WINEPREFIX" -> winePrefix?.takeIf(String::isNotBlank)?.let(::File)
        else -> null
    }

    private fun join(dir: String, path: String) = if (dir.isEmpty()) path else "$dir/$path"

    private fun relative(root: File, file: File) = file.relativeTo(root).invariantSeparatorsPath

    private fun within(root: File, file: File) =
        file.absoluteFile.toPath().normalize().startsWith(root.absoluteFile.toPath().normalize())

    suspend fun apply(install: ModInstall, plan: ModMaterializationPlan, backupRoot: File, allowOverwrite: Boolean) =
        applyMaterializationPlan(plan, backupRoot, install, allowOverwrite)

    /** An incomplete plan's result: nothing placed, its errors reported. */
    fun blockedResult(plan: ModMaterializationPlan) = ModPlacementResult(0, 0, 0, plan.errors, emptyList())

    fun restoreBackups(manifests: List<ModOverwriteManifest>): List<String> = app.jalmetra.mods.restoreBackups(manifests)

    fun rollbackAppliedPlan(plan: ModMaterializationPlan, successfullyRestoredTargets: Set<String>): List<String> =
        app.jalmetra.mods.rollbackAppliedPlan(successfullyRestoredTargets, plan)

    class FillResult(val created: Int, val skipped: Int)

    /** Copies [source] to [target] only where the target is missing; an existing target is left as it is. */
    fun copyMissingFiles(target: File, source: File): FillResult {
        if (target.exists() || Files.isSymbolicLink(target.toPath())) return FillResult(0, 1)
        target.parentFile?.mkdirs()
        source.copyTo(target)
        return FillResult(1, 0)
    }

    suspend fun repairMissingTargets(
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File,
        winePrefix: String,
        reviewedPlan: ModInstallPlan,
    ): ModPlacementResult = app.jalmetra.mods.repairMissingTargets(install, recipes, gameRootDir, winePrefix, reviewedPlan)

    fun scanConflicts(
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File,
        winePrefix: String,
        preComputedPlan: ModInstallPlan?,
    ): List<ModPlacementConflict> = app.jalmetra.mods.scanConflicts(
        install, recipes, gameRootDir, winePrefix,
        preComputedPlan ?: materializationPlan(install, recipes, gameRootDir, winePrefix, false).reviewedPlan,
    )

    /** An overwrite's target that holds a file already: the game file it would replace. */
    fun overwriteConflicts(operation: ModPlannedEntry): List<ModPlacementConflict> =
        if (operation.target.isFile && !Files.isSymbolicLink(operation.target.toPath())) {
            listOf(ModPlacementConflict(operation.source.absolutePath, operation.target.absolutePath, false))
        } else {
            emptyList()
        }

    /** The conflicts that no overwrite of these installs recorded (and so the user approved) already. */
    fun filterUnapprovedConflicts(conflicts: List<ModPlacementConflict>, manifests: List<ModOverwriteManifest>): List<ModPlacementConflict> {
        val approved = manifests.map { WindowsPathIdentity.absoluteKey(File(it.targetPath)) }.toSet()
        return conflicts.filterNot { WindowsPathIdentity.absoluteKey(File(it.targetPath)) in approved }
    }

    fun resolveSymlinkTarget(link: File): File? =
        runCatching { link.toPath().parent.resolve(Files.readSymbolicLink(link.toPath())).toFile() }.getOrNull()

    /** Links [target] to [source]; false when that link is there already. */
    fun ensureSymlink(target: File, source: File): Boolean {
        val path = target.toPath()
        if (Files.isSymbolicLink(path) && Files.readSymbolicLink(path) == source.toPath()) return false
        if (target.exists() || Files.isSymbolicLink(path)) throw IOException("Target exists: ${target.path}")
        target.parentFile?.mkdirs()
        Files.createSymbolicLink(path, source.toPath())
        return true
    }

    /** Copies [source] where nothing is; false when the same bytes are there already. */
    fun copyWithoutOverwrite(target: File, source: File, installId: String): Boolean {
        if (target.exists()) {
            if (target.isFile && sha256(target) == sha256(source)) return false
            throw IOException("Target exists and the mod $installId may not overwrite it: ${target.path}")
        }
        target.parentFile?.mkdirs()
        source.copyTo(target)
        return true
    }

    /**
     * Copies [source] over [target], first backing up a game file there (unless this apply wrote
     * it) under [backupRoot], with a manifest of both versions.
     */
    fun copyWithBackups(
        install: ModInstall,
        target: File,
        source: File,
        backupRoot: File,
        allowOverwrite: Boolean,
        targetsWrittenThisApply: MutableSet<String>,
    ): CopyResult {
        val key = WindowsPathIdentity.absoluteKey(target)
        val original = target.isFile && key !in targetsWrittenThisApply
        if (original && !allowOverwrite) throw IOException("Overwriting game files isn't allowed: ${target.path}")
        var backup: File? = null
        val originalHash = if (original) sha256(target) else ""
        if (original) {
            backup = File(backupRoot, "${install.installId}/${PatchCore.hash(key.toByteArray())}")
            backup.parentFile?.mkdirs()
            if (!backup.isFile) target.copyTo(backup)
        }
        val originalSize = target.length()
        val originalMtime = target.lastModified()
        deleteTargetSymlinkIfPresent(target)
        target.parentFile?.mkdirs()
        source.copyTo(target, overwrite = true)
        targetsWrittenThisApply += key
        val manifests = if (backup == null) emptyList() else listOf(
            ModOverwriteManifest(
                installId = install.installId,
                targetPath = target.absolutePath,
                backupPath = backup.absolutePath,
                originalHash = originalHash,
                originalSize = originalSize,
                originalMtime = originalMtime,
                installedHash = sha256(target),
                installedSize = target.length(),
                installedMtime = target.lastModified(),
                timestamp = System.currentTimeMillis(),
            ),
        )
        return CopyResult(created = if (original) 0 else 1, backedUp = if (original) 1 else 0, manifests = manifests)
    }

    /** Removes [target] when it is a link to [source]; anything else there is reported in [skipped]. */
    fun removeSymlink(target: File, source: File, skipped: MutableList<String>) {
        val path = target.toPath()
        when {
            Files.isSymbolicLink(path) && Files.readSymbolicLink(path) == source.toPath() -> {
                Files.delete(path)
                target.parentFile?.let { deleteEmptyDirs(it, it.parentFile) }
            }
            target.exists() || Files.isSymbolicLink(path) -> skipped += target.absolutePath
        }
    }

    fun deleteTargetSymlinkIfPresent(target: File) {
        if (Files.isSymbolicLink(target.toPath())) Files.delete(target.toPath())
    }

    /** Deletes [dir] and its parents while they are empty, stopping at [stopAt]. */
    fun deleteEmptyDirs(dir: File, stopAt: File?) {
        var current: File? = dir
        while (current != null && current != stopAt && current.isDirectory && current.list()?.isEmpty() == true) {
            if (!current.delete()) return
            current = current.parentFile
        }
    }

    fun sha256(file: File): String = file.inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

}
