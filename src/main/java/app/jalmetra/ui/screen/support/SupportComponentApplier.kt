package app.jalmetra.ui.screen.support

import android.content.Context
import app.jalmetra.api.SuggestionConfigKeys
import app.jalmetra.utils.BestConfigService
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.ManifestInstaller
import com.winlator.contents.ContentsManager

/**
 * A content package support suggests (a DXVK, VKD3D or driver version): installed when missing,
 * then set in the game's container ([Component.key] to [Component.value]); restore puts back the
 * setting's value from before.
 */
object SupportComponentApplier {
    enum class State { IDLE, APPLYING, APPLIED, RESTORING }

    enum class Result { DONE, INSTALL_FAILED, SETTING_FAILED, NOTHING_TO_RESTORE }

    /** [run] offers to start the game once it is installed. */
    data class Component(
        val entry: BestConfigService.ManifestEntry,
        val isDriver: Boolean,
        val contentType: String,
        val key: String,
        val value: String,
        val run: Boolean,
    )

    private const val PREFS = "support_components"

    suspend fun apply(context: Context, appId: String, component: Component): Result {
        if (ContentsManager(context).getProfileByEntryName(component.entry.id) == null) {
            val installed = ManifestInstaller.installManifestEntry(context, component.entry, component.isDriver, component.contentType) { }
            if (!installed.success) return Result.INSTALL_FAILED
        }
        val live = ContainerUtils.toContainerData(ContainerUtils.getContainer(context, appId))
        val prior = SuggestionConfigKeys.configValueOf(live, component.key) ?: return Result.SETTING_FAILED
        if (set(context, appId, component.key, component.value) != Result.DONE) return Result.SETTING_FAILED
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("$appId/${component.key}", prior).apply()
        return Result.DONE
    }

    suspend fun restore(context: Context, appId: String, component: Component): Result {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prior = prefs.getString("$appId/${component.key}", null) ?: return Result.NOTHING_TO_RESTORE
        if (set(context, appId, component.key, prior) != Result.DONE) return Result.SETTING_FAILED
        prefs.edit().remove("$appId/${component.key}").apply()
        return Result.DONE
    }

    private suspend fun set(context: Context, appId: String, key: String, value: String): Result {
        val container = ContainerUtils.getContainer(context, appId)
        val edit = SupportSuggestionApplier.Edit(key, null, value)
        val result = SupportSuggestionApplier.applyEdits(context, container, ContainerUtils.toContainerData(container), listOf(edit), { _, _ -> }, {}, "support")
        return if (result == SupportSuggestionApplier.Result.Done) Result.DONE else Result.SETTING_FAILED
    }
}
