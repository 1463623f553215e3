package app.jalmetra.steamcontroller

import android.content.Context
import app.jalmetra.ui.component.dialog.summarize
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/** A menu slot's own label, by set, location and slot. */
@Serializable
data class ScMenuLabel(val setId: String, val location: String, val slot: Int, val label: String)

/** The label sidecar of a config: the names given to its menus' slots, beside the config itself. */
@Serializable
data class ScMenuLabels(val overrides: List<ScMenuLabel> = emptyList())

/** One slot of a menu that a config places on a surface; [key] is "setId|location|slot". */
data class MenuDescriptor(
    val setId: String,
    val location: ScMenuLocation,
    val slot: Int,
    val label: String,
    val defaultLabel: String,
) {
    val key get() = "$setId|${location.name}|$slot"
}

/** Finds the menus in a config. */
object ScMenuLabelTool {
    fun enumerate(cfg: ScConfig): List<MenuDescriptor> = cfg.sets.flatMap { (setId, profile) ->
        ScMenuLocation.entries.flatMap { location ->
            val analog = profile.surfaces[location.name]?.takeIf { it.isMenu } ?: return@flatMap emptyList()
            val where = "${profile.name.ifBlank { "Set $setId" }} · ${location.name.lowercase().replace('_', ' ')}"
            analog.slots.mapIndexed { i, slot ->
                MenuDescriptor(setId, location, i, where, slot.label.ifBlank { summarize(slot.binding) })
            }
        }
    }
}

/** Steam controller configs, one per [key] (a game), with their label sidecars, in the app's files. */
object ScConfigStore {
    private val json = Json { ignoreUnknownKeys = true }

    private fun file(context: Context, key: String, name: String) =
        File(File(context.filesDir, "steam_controller"), key).also { it.mkdirs() }.resolve(name)

    fun load(context: Context, key: String): ScEditableConfig? =
        file(context, key, "config.json").takeIf { it.exists() }
            ?.let { runCatching { json.decodeFromString<ScEditableConfig>(it.readText()) }.getOrNull() }

    fun save(context: Context, key: String, config: ScEditableConfig) =
        file(context, key, "config.json").writeText(json.encodeToString(config))

    /** The stored config as it plays, or null where none is stored. */
    fun rawConfig(context: Context, key: String): ScConfig? = load(context, key)?.toScConfig()

    fun loadLabels(context: Context, key: String): ScMenuLabels? =
        file(context, key, "labels.json").takeIf { it.exists() }
            ?.let { runCatching { json.decodeFromString<ScMenuLabels>(it.readText()) }.getOrNull() }

    /** Writes the labels keyed as [MenuDescriptor.key]; blank ones are dropped. */
    fun saveLabels(context: Context, key: String, labels: Map<String, String>) {
        val overrides = labels.filterValues { it.isNotBlank() }.map { (k, label) ->
            val (setId, location, slot) = k.split('|')
            ScMenuLabel(setId, location, slot.toInt(), label)
        }
        file(context, key, "labels.json").writeText(json.encodeToString(ScMenuLabels(overrides)))
    }
}

/** The controls that move through the controller's menus, for the help overlay. */
object ScMenuNav {
    data class Control(val buttonBit: Int, val desc: String)

    val CONTROLS = listOf(
        Control(1, "Select"),
        Control(2, "Back"),
        Control(524288, "Previous action set"),
        Control(512, "Next action set"),
        Control(8, "Help"),
        Control(64, "Close"),
    )
}
