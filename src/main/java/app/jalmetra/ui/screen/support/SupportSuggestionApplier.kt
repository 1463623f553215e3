/*
 * Applies a list of suggested edits to a container's settings as one batch. applyEdits runs on the
 * IO dispatcher and folds each edit over the live ContainerData. applied sends each edit down one
 * of three paths: an environment variable, one entry of a comma-separated `key=value` setting, or
 * a whole setting. with then copies the value into the matching field. If any edit is refused,
 * nothing is saved. Otherwise the result is written once and onApplied runs.
 */
package app.jalmetra.ui.screen.support

import android.content.Context
import app.jalmetra.api.SuggestionConfigKeys
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.Container
import com.winlator.container.ContainerData
import com.winlator.core.KeyValueSet
import com.winlator.core.envvars.EnvVars
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Writes suggested setting changes into a container: a whole setting, one `key=value` entry of a
 * list setting (`graphicsDriverConfig.presentMode`), or one environment variable.
 */
object SupportSuggestionApplier {
    /** Set [key] (or its [child] entry) to [value]; a null value removes the entry. */
    data class Edit(val key: String, val child: String?, val value: String?)

    enum class Result { Done, Failed }

    suspend fun applyEdits(
        context: Context,
        container: Container,
        live: ContainerData,
        edits: List<Edit>,
        onProgress: (Float, String) -> Unit,
        onApplied: () -> Unit,
        source: String,
    ): Result = withContext(Dispatchers.IO) {
        val data = try {
            // Edits apply in list order, each to the result of the one before, so a later edit to
            // the same key wins.
            edits.fold(live) { data, edit -> applied(data, edit) }
        } catch (e: IllegalArgumentException) {
            Timber.w(e, "Suggestion from $source refused")
            // Returning here, before applyToContainer, means that one refused edit stops every
            // edit in the batch from being saved.
            return@withContext Result.Failed
        }
        onProgress(0.5f, "Saving container settings")
        ContainerUtils.applyToContainer(container, data)
        onApplied()
        Timber.i("Applied ${edits.size} setting(s) from $source to ${container.id}")
        Result.Done
    }

    /**
     * The child only matters for the envVars key; other keys ignore it.
     */
    private fun applied(data: ContainerData, edit: Edit): ContainerData {
        if (edit.key == "envVars" && edit.child != null) {
            val vars = EnvVars(data.envVars)
            if (edit.value == null) vars.remove(edit.child) else vars.put(edit.child, edit.value)
            return with(data, "envVars", vars.toString())
        }
        // The part before the first dot names the setting and the rest names the entry. For
        // example, "graphicsDriverConfig.presentMode" with value "mailbox" turns
        // "a=1,presentMode=fifo" into "a=1,presentMode=mailbox". The entry is moved to the end,
        // and a null value drops it. A setting with no current value is refused.
        if ('.' in edit.key) {
            val parent = edit.key.substringBefore('.')
            val name = edit.key.substringAfter('.')
            val entries = KeyValueSet(SuggestionConfigKeys.configValueOf(data, parent) ?: throw IllegalArgumentException(parent))
                .filter { it[0] != name }.map { it[0] to it[1] }
            val next = if (edit.value == null) entries else entries + (name to edit.value)
            return with(data, parent, next.joinToString(",") { (k, v) -> "$k=$v" })
        }
        // A whole setting cannot be removed, so a null value here is refused.
        return with(data, edit.key, edit.value ?: throw IllegalArgumentException(edit.key))
    }

    /**
     * Only these keys can be written; any other key refuses the whole batch.
     */
    private fun with(data: ContainerData, key: String, value: String): ContainerData = when (key) {
        "screenSize" -> data.copy(screenSize = value)
        "envVars" -> data.copy(envVars = value)
        "graphicsDriver" -> data.copy(graphicsDriver = value)
        "graphicsDriverConfig" -> data.copy(graphicsDriverConfig = value)
        "dxwrapper" -> data.copy(dxwrapper = value)
        "dxwrapperConfig" -> data.copy(dxwrapperConfig = value)
        "wincomponents" -> data.copy(wincomponents = value)
        "emulator" -> data.copy(emulator = value)
        "fexcoreVersion" -> data.copy(fexcoreVersion = value)
        "fexcorePreset" -> data.copy(fexcorePreset = value)
        "cpuList" -> data.copy(cpuList = value)
        "cpuListWoW64" -> data.copy(cpuListWoW64 = value)
        else -> throw IllegalArgumentException(key)
    }
}
