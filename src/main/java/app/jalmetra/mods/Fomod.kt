/*
 * Models a FOMOD installer, reads its XML into that model, judges its conditions against the
 * game's files, and turns a user's choices into a placement plan. FomodParser builds the
 * installer. FomodEnvironmentSnapshotBuilder records the state of every file the installer's
 * conditions name. FomodRecipeGenerator then walks the steps in order and collects the flags that
 * chosen plugins set, so a step's visibility and a plugin's type see only the choices made before
 * them. Conditions are three-valued: a step is hidden only on FALSE, but a conditional install
 * needs TRUE, so UNKNOWN shows a step yet installs nothing.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModPlacementMode
import java.io.File
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** The state a FOMOD file dependency asks of a game file (a plugin: enabled, present but off, or absent). */
enum class FomodRequiredFileState { ACTIVE, INACTIVE, MISSING }

/**
 * In generate, a REQUIRED plugin installs without being chosen, and a NOT_USABLE one is never
 * installed even when chosen; the other types install only when chosen.
 */
enum class FomodPluginType { REQUIRED, RECOMMENDED, OPTIONAL, COULD_BE_USABLE, NOT_USABLE }

/** Why a file is in a FOMOD install: always, by a chosen plugin, or by a condition on the choices. */
enum class PlacementOrigin { REQUIRED, PLUGIN, CONDITIONAL }

/** A FOMOD condition: file and flag dependencies and nested conditions, joined by AND or OR. */
data class FomodDependencyExpression(
    val anyOf: Boolean = false,
    val files: List<FomodFileDependency> = emptyList(),
    val flags: List<FomodFlagDependency> = emptyList(),
    val nested: List<FomodDependencyExpression> = emptyList(),
    /** Game or mod-manager version conditions, which can't be judged here. */
    val unknownConditions: Int = 0,
) {
    /** TRUE, FALSE, or UNKNOWN when it turns on what the environment doesn't know. */
    fun evaluate(selectedFlags: Map<String, String>, environment: FomodEnvironmentSnapshot): FomodFactState {
        // One fact per file dependency, flag dependency and nested expression, plus one UNKNOWN
        // per unjudgeable condition; a file whose state the environment doesn't give is UNKNOWN,
        // and a flag never set compares as "", so a dependency on an empty value holds until some
        // plugin sets the flag.
        val facts = files.map { dependency ->
            when (val state = environment.fileState(dependency.file)) {
                null -> FomodFactState.UNKNOWN
                else -> if (state == dependency.state) FomodFactState.TRUE else FomodFactState.FALSE
            }
        } + flags.map { if (selectedFlags[it.flag].orEmpty() == it.value) FomodFactState.TRUE else FomodFactState.FALSE } +
            nested.map { it.evaluate(selectedFlags, environment) } + List(unknownConditions) { FomodFactState.UNKNOWN }
        // The value that settles the result on its own: one TRUE settles an OR, one FALSE settles
        // an AND.
        val decisive = if (anyOf) FomodFactState.TRUE else FomodFactState.FALSE
        return when {
            // For example, AND over [TRUE, UNKNOWN] has no FALSE but has an UNKNOWN, giving
            // UNKNOWN; OR over [FALSE, UNKNOWN] is UNKNOWN too; OR over [FALSE, FALSE] falls
            // through to FALSE.
            decisive in facts -> decisive
            FomodFactState.UNKNOWN in facts -> FomodFactState.UNKNOWN
            // An empty expression is TRUE under either operator, so the defaulted
            // FomodDependencyExpression() used for missing <dependencies> always holds.
            facts.isEmpty() || !anyOf -> FomodFactState.TRUE
            else -> FomodFactState.FALSE
        }
    }
}

/** A plugin's type when [dependencies] hold. */
data class FomodTypePattern(val dependencies: FomodDependencyExpression, val type: FomodPluginType)

/**
 * When the plugin is installed, its conditionFlags are set; typePatterns are tried in order before
 * defaultType applies.
 */
data class FomodPlugin(
    val name: String,
    val description: String,
    val imagePath: String,
    val files: List<FomodFileMapping>,
    val conditionFlags: List<FomodFlagDependency>,
    val defaultType: FomodPluginType,
    val typePatterns: List<FomodTypePattern> = emptyList(),
)

/**
 * A null visible means the step is always shown.
 */
data class FomodStep(val name: String, val visible: FomodDependencyExpression?, val groups: List<FomodGroup>)

data class FomodConditionalFileInstall(val dependencies: FomodDependencyExpression, val files: List<FomodFileMapping>)

/** What the game has of the files FOMOD conditions name (lowercased names); with none known, every such condition is UNKNOWN. */
data class FomodEnvironmentSnapshot(
    val fileStates: Map<String, FomodRequiredFileState> = emptyMap(),
    val known: Boolean = false,
) {
    /**
     * Looks a file up by its key; once the snapshot is known, a file with no entry counts as
     * MISSING, otherwise it gives null, which evaluate treats as UNKNOWN.
     */
    fun fileState(name: String): FomodRequiredFileState? = fileStates[fileKey(name)] ?: FomodRequiredFileState.MISSING.takeIf { known }

    /**
     * For example, "Data\\Foo.ESP" and "foo.esp" both have the key "foo.esp", so conditions naming
     * either share one state.
     */
    companion object {
        /** The key a condition's file is known by: its name, lowercased, without its folder. */
        fun fileKey(name: String): String = name.replace('\\', '/').substringAfterLast('/').lowercase(Locale.ROOT)
    }
}

/** The first type pattern that holds for the choices made and the game, else the plugin's default type. */
fun effectiveType(plugin: FomodPlugin, selectedFlags: Map<String, String>, environment: FomodEnvironmentSnapshot): FomodPluginType =
    plugin.typePatterns.firstOrNull { it.dependencies.evaluate(selectedFlags, environment) == FomodFactState.TRUE }?.type
        ?: plugin.defaultType

/** Reads a FOMOD package's fomod/ModuleConfig.xml (the declarative installer; C# scripts are not run). */
object FomodParser {
    /**
     * Element names are matched exactly in file lists and dependency blocks but ignoring case
     * elsewhere (see children). basePath locates the folder that holds fomod/, and the generator
     * resolves every source path against it.
     */
    fun parse(moduleConfig: File, extractedRoot: File): FomodInstaller {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            // With this feature, any document carrying a DOCTYPE makes the parse throw instead of
            // being read.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        val root = moduleConfig.inputStream().use { factory.newDocumentBuilder().parse(it) }.documentElement
        val warnings = mutableListOf<String>()
        // Steps, groups and plugins keep document order, because their indices become the keys in
        // FomodRecipeGenerator that the user's selections are stored under.
        val steps = root.child("installSteps")?.children("installStep").orEmpty().map { step ->
            FomodStep(
                name = step.getAttribute("name"),
                visible = step.child("visible")?.let(::dependencies),
                groups = step.child("optionalFileGroups")?.children("group").orEmpty().map { group ->
                    // Every plugin of a SelectAll group installs: each is required.
                    val all = group.getAttribute("type") == "SelectAll"
                    // A "SelectAll" group's plugins are forced to REQUIRED with their patterns
                    // dropped; the group itself maps through groupType to SELECT_ANY.
                    FomodGroup(
                        name = group.getAttribute("name"),
                        type = groupType(group.getAttribute("type")),
                        plugins = group.child("plugins")?.children("plugin").orEmpty().map(::plugin)
                            .map { if (all) it.copy(defaultType = FomodPluginType.REQUIRED, typePatterns = emptyList()) else it },
                    )
                },
            )
        }
        // A pattern with no <dependencies> gets the empty expression, which is always TRUE, so its
        // files always install.
        val conditional = root.child("conditionalFileInstalls")?.child("patterns")?.children("pattern").orEmpty().map {
            FomodConditionalFileInstall(it.child("dependencies")?.let(::dependencies) ?: FomodDependencyExpression(), files(it.child("files")))
        }
        // A C# script only adds a warning; the parse still returns the XML installer.
        if (FomodInstallerDetector.hasCSharpInstaller(extractedRoot)) {
            warnings += "C# installer script not run"
        }
        // The config sits at <base>/fomod/ModuleConfig.xml, so its grandparent is the base; for
        // example, root/MyMod/fomod/ModuleConfig.xml gives "MyMod", and a config at root/fomod
        // gives "".
        return FomodInstaller(
            moduleName = root.child("moduleName")?.textContent?.trim().orEmpty(),
            requiredFiles = files(root.child("requiredInstallFiles")),
            steps = steps,
            conditionalFileInstalls = conditional,
            moduleDependencies = root.child("moduleDependencies")?.let(::dependencies) ?: FomodDependencyExpression(),
            unsupportedWarnings = warnings,
            basePath = moduleConfig.parentFile?.parentFile?.relativeTo(extractedRoot)?.invariantSeparatorsPath.orEmpty(),
        )
    }

    /**
     * Only direct element children are searched, not deeper descendants.
     */
    private fun Element.children(name: String): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName.equals(name, ignoreCase = true) }

    private fun Element.child(name: String): Element? = children(name).firstOrNull()

    /**
     * Any other value, including "SelectAll" or an empty attribute, becomes SELECT_ANY.
     */
    private fun groupType(name: String): FomodGroupType = when (name) {
        "SelectExactlyOne" -> FomodGroupType.SELECT_EXACTLY_ONE
        "SelectAtMostOne" -> FomodGroupType.SELECT_AT_MOST_ONE
        "SelectAtLeastOne" -> FomodGroupType.SELECT_AT_LEAST_ONE
        else -> FomodGroupType.SELECT_ANY
    }

    /**
     * An unrecognised or empty name, such as a missing type element, becomes OPTIONAL.
     */
    private fun pluginType(name: String): FomodPluginType = when (name) {
        "Required" -> FomodPluginType.REQUIRED
        "Recommended" -> FomodPluginType.RECOMMENDED
        "CouldBeUsable" -> FomodPluginType.COULD_BE_USABLE
        "NotUsable" -> FomodPluginType.NOT_USABLE
        else -> FomodPluginType.OPTIONAL
    }

    /**
     * The default type comes from typeDescriptor/type if present, else from
     * dependencyType/defaultType; when neither is there, pluginType("") gives OPTIONAL.
     */
    private fun plugin(element: Element): FomodPlugin {
        val descriptor = element.child("typeDescriptor")
        val dependencyType = descriptor?.child("dependencyType")
        return FomodPlugin(
            name = element.getAttribute("name"),
            description = element.child("description")?.textContent?.trim().orEmpty(),
            imagePath = element.child("image")?.getAttribute("path").orEmpty(),
            files = files(element.child("files")),
            conditionFlags = element.child("conditionFlags")?.children("flag").orEmpty()
                .map { FomodFlagDependency(it.getAttribute("name"), it.textContent.trim()) },
            defaultType = pluginType(
                (descriptor?.child("type") ?: dependencyType?.child("defaultType"))?.getAttribute("name").orEmpty(),
            ),
            typePatterns = dependencyType?.child("patterns")?.children("pattern").orEmpty().map {
                // A pattern without <dependencies> always holds, so as the first pattern it
                // decides the type regardless of the choices.
                FomodTypePattern(
                    it.child("dependencies")?.let(::dependencies) ?: FomodDependencyExpression(),
                    pluginType(it.child("type")?.getAttribute("name").orEmpty()),
                )
            },
        )
    }

    /**
     * Unlike children, the tag names here must be exactly "file" or "folder"; a null element
     * yields an empty list.
     */
    private fun files(element: Element?): List<FomodFileMapping> =
        (0 until (element?.childNodes?.length ?: 0)).map { element!!.childNodes.item(it) }.filterIsInstance<Element>()
            .filter { it.tagName == "file" || it.tagName == "folder" }
            .map {
                val directory = it.tagName == "folder"
                // Backslashes become '/' and outer slashes are trimmed, so "\\textures\\" becomes
                // "textures".
                val source = it.getAttribute("source").replace('\\', '/').trim('/')
                val destination = if (it.hasAttribute("destination")) it.getAttribute("destination") else if (directory) "" else source
                // A missing or non-numeric priority is 0.
                FomodFileMapping(source, destination.replace('\\', '/').trim('/'), it.getAttribute("priority").toIntOrNull() ?: 0, directory)
            }

    /**
     * Only an operator of "Or", in any case, makes an OR; anything else, including no attribute,
     * is AND.
     */
    private fun dependencies(element: Element): FomodDependencyExpression {
        val all = (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>()
        return FomodDependencyExpression(
            anyOf = element.getAttribute("operator").equals("Or", ignoreCase = true),
            files = all.filter { it.tagName == "fileDependency" }.map {
                // Any state other than "Inactive" or "Missing", including none, means ACTIVE.
                FomodFileDependency(
                    it.getAttribute("file"),
                    when (it.getAttribute("state")) {
                        "Inactive" -> FomodRequiredFileState.INACTIVE
                        "Missing" -> FomodRequiredFileState.MISSING
                        else -> FomodRequiredFileState.ACTIVE
                    },
                )
            },
            flags = all.filter { it.tagName == "flagDependency" }.map { FomodFlagDependency(it.getAttribute("flag"), it.getAttribute("value")) },
            nested = all.filter { it.tagName == "dependencies" }.map(::dependencies),
            unknownConditions = all.count { it.tagName == "gameDependency" || it.tagName == "fommDependency" || it.tagName == "foseDependency" },
        )
    }
}

object FomodEnvironmentSnapshotBuilder {
    /**
     * The states of the files [installer]'s conditions name: a plugin the game's plugins file
     * ([stateFile]) enables, or a base game plugin, is ACTIVE, another one in the game's data
     * folder INACTIVE; any other file there is ACTIVE; a file not there is MISSING.
     */
    fun build(installer: FomodInstaller, gameName: String, gameRoot: File, stateFile: File?): FomodEnvironmentSnapshot {
        // Without a game folder, the snapshot stays unknown and every file condition judges
        // UNKNOWN.
        if (!gameRoot.isDirectory) return FomodEnvironmentSnapshot()
        val game = BethesdaPluginManager.detectGame(gameName)
        // The data folder is looked up under gameRoot by the detected game's dataDirName; it is
        // gameRoot itself when no game is detected or the lookup returns null.
        val dataDir = game?.let { WindowsPathIdentity.existing(gameRoot, it.dataDirName) } ?: gameRoot
        // Only regular files directly in the data folder count, lowercased; an unlistable folder
        // gives an empty set.
        val present = dataDir.listFiles().orEmpty().filter { it.isFile }.map { it.name.lowercase(Locale.ROOT) }.toSet()
        // A plugin counts as enabled if the state file lists it as enabled or it is one of the
        // game's base plugins.
        val enabled = buildSet {
            if (game != null && stateFile != null) {
                BethesdaPluginManager.readPluginEntries(stateFile, game).filter { it.enabled }.forEach { add(it.fileName.lowercase(Locale.ROOT)) }
            }
            if (game != null) BethesdaPluginManager.baseGamePlugins(game, gameRoot, emptySet()).forEach { add(it.lowercase(Locale.ROOT)) }
        }
        // Collects file names from an expression and, recursively, its nested expressions; null
        // yields none.
        fun names(expression: FomodDependencyExpression?): List<String> =
            expression?.let { e -> e.files.map { it.file } + e.nested.flatMap(::names) }.orEmpty()
        // Every place a condition can name a file: module dependencies, conditional installs, step
        // visibility and plugin type patterns.
        val named = names(installer.moduleDependencies) + installer.conditionalFileInstalls.flatMap { names(it.dependencies) } +
            installer.steps.flatMap { step ->
                names(step.visible) + step.groups.flatMap { g -> g.plugins.flatMap { p -> p.typePatterns.flatMap { names(it.dependencies) } } }
            }
        // Keys go through fileKey, so differently written names of one file collapse to a single
        // entry.
        val states = named.map(FomodEnvironmentSnapshot::fileKey).distinct().associateWith { name ->
            val plugin = name.substringAfterLast('.') in BethesdaPluginManager.pluginExtensions && game != null && stateFile != null
            when {
                // For example, with a game and state file known, "foo.esp" present but not enabled
                // is INACTIVE; not present at all, it is MISSING.
                name !in present -> FomodRequiredFileState.MISSING
                plugin && name !in enabled -> FomodRequiredFileState.INACTIVE
                else -> FomodRequiredFileState.ACTIVE
            }
        }
        // Marking it known makes fileState answer MISSING for any name not collected here.
        return FomodEnvironmentSnapshot(states, known = true)
    }
}

/** A FOMOD install as chosen: the placement it makes and the files whose source the package lacks. */
data class FomodRecipeResult(
    val plan: ModInstallPlan,
    val mappings: List<FomodExpectedMapping>,
    val unsupportedCount: Int,
)

object FomodRecipeGenerator {
    /**
     * For example, step 0, group 1, plugin 2 gives "0:1:2"; selected maps each groupKey to the set
     * of such plugin keys.
     */
    fun pluginKey(stepIndex: Int, groupIndex: Int, pluginIndex: Int): String = "$stepIndex:$groupIndex:$pluginIndex"

    fun groupKey(stepIndex: Int, groupIndex: Int): String = "$stepIndex:$groupIndex"

    /**
     * The files [installer] installs for the plugins [selected] (by group key) in the steps the
     * choices show, with its required files and the conditional ones whose conditions hold, placed
     * under [targetRelativePath] of [targetRoot]. A later file (higher priority, then later in the
     * installer) wins a destination.
     */
    fun generate(
        installer: FomodInstaller,
        extractedRoot: File,
        selected: Map<String, Set<String>>,
        environment: FomodEnvironmentSnapshot,
        targetRoot: String,
        targetRelativePath: String,
    ): FomodRecipeResult {
        // Flags set by later plugins overwrite earlier values of the same flag.
        val flags = linkedMapOf<String, String>()
        val expected = mutableListOf<FomodExpectedMapping>()
        // ordinal is the position in expected, so required files come first, then plugin files in
        // step order, then conditional ones; this breaks ties in priority below.
        installer.requiredFiles.forEach { expected += FomodExpectedMapping(it, PlacementOrigin.REQUIRED, expected.size) }
        installer.steps.forEachIndexed { stepIndex, step ->
            if (step.visible?.evaluate(flags, environment) == FomodFactState.FALSE) return@forEachIndexed
            step.groups.forEachIndexed { groupIndex, group ->
                val chosen = selected[groupKey(stepIndex, groupIndex)].orEmpty()
                group.plugins.forEachIndexed { pluginIndex, plugin ->
                    val type = effectiveType(plugin, flags, environment)
                    val on = type == FomodPluginType.REQUIRED ||
                        (type != FomodPluginType.NOT_USABLE && pluginKey(stepIndex, groupIndex, pluginIndex) in chosen)
                    if (!on) return@forEachIndexed
                    plugin.conditionFlags.forEach { flags[it.flag] = it.value }
                    plugin.files.forEach { expected += FomodExpectedMapping(it, PlacementOrigin.PLUGIN, expected.size) }
                }
            }
        }
        // Conditional installs are judged once, after every step, with the final flags; only TRUE
        // installs their files.
        installer.conditionalFileInstalls.filter { it.dependencies.evaluate(flags, environment) == FomodFactState.TRUE }
            .forEach { pattern -> pattern.files.forEach { expected += FomodExpectedMapping(it, PlacementOrigin.CONDITIONAL, expected.size) } }

        val base = if (installer.basePath.isEmpty()) extractedRoot else File(extractedRoot, installer.basePath)
        var unsupported = 0
        val byTarget = linkedMapOf<String, PlannedModFile>()
        // The sort is ascending, so a later entry overwrites the same lowercased destination in
        // byTarget; for example, of two mappings to one destination with priorities 0 and 5, the
        // one with priority 5 is kept, and on equal priority the one added later is kept.
        expected.sortedWith(compareBy({ it.mapping.priority }, { it.ordinal })).forEach { entry ->
            val source = resolveIgnoringCase(base, entry.mapping.source)
            // A source that can't be found, or a folder mapping that resolves to a file (or the
            // reverse), is counted as unsupported.
            if (source == null || (entry.mapping.directory != source.isDirectory)) {
                // The unresolved entry is keyed by its lowercased source, not its destination, and
                // carries the UNRESOLVED status.
                unsupported++
                byTarget[entry.mapping.source.lowercase(Locale.ROOT)] = PlannedModFile(
                    entry.mapping.source, targetRoot, entry.mapping.destination, ModPlacementMode.OVERWRITE_COPY.name, PlannedFileStatus.UNRESOLVED,
                )
                return@forEach
            }
            // A folder expands to every file beneath it, recursively, so an empty folder adds
            // nothing.
            val files = if (source.isDirectory) source.walkTopDown().filter { it.isFile }.toList() else listOf(source)
            files.forEach { file ->
                val inner = if (source.isDirectory) file.relativeTo(source).invariantSeparatorsPath else ""
                // The parts are the target path, the mapping's destination and the path inside the
                // folder, with empty parts skipped; for example, "Data", "textures" and "a/b.dds"
                // give "Data/textures/a/b.dds". A file with all parts empty takes its own name.
                val destination = listOf(targetRelativePath.trim('/'), entry.mapping.destination, inner)
                    .filter(String::isNotEmpty).joinToString("/")
                    .ifEmpty { file.name }
                // The source is recorded relative to extractedRoot, not to base, so it includes
                // basePath.
                byTarget[destination.lowercase(Locale.ROOT)] = PlannedModFile(
                    file.relativeTo(extractedRoot).invariantSeparatorsPath, targetRoot, destination, ModPlacementMode.OVERWRITE_COPY.name,
                )
            }
        }
        // The plan keeps each destination at the position it was first inserted; mappings is the
        // full expected list in the order it was added, and unsupported counts the entries that
        // didn't resolve.
        return FomodRecipeResult(ModInstallPlan(byTarget.values.toList()), expected, unsupported)
    }

    /** [path] under [base], each part matched ignoring case, as Windows packages name them. */
    private fun resolveIgnoringCase(base: File, path: String): File? =
        path.split('/').filter(String::isNotEmpty).fold(base as File?) { dir, part ->
            dir?.let { File(it, part).takeIf(File::exists) ?: it.listFiles()?.firstOrNull { c -> c.name.equals(part, ignoreCase = true) } }
        }
}
