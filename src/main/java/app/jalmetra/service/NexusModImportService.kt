package app.jalmetra.service

import android.content.Context
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.mods.LocalModImportRequest
import app.jalmetra.mods.LocalModSourceType
import app.jalmetra.mods.ModDownloadRegistry
import app.jalmetra.mods.NexusModManager

/** Mod imports that outlive the dialog that started them. */
object NexusModImportService {
    /**
     * Goes on with the imports that were cut off (the app closed mid-import) once their source was
     * copied whole; the others wait for the user to pick their source again (the Mods tab's retry).
     */
    suspend fun resumeInterruptedImports(context: Context) {
        NexusModManager.dao(context).getInstallsWithStatus(ModInstallStatus.IMPORTING.name)
            .filter { ModDownloadRegistry.get(it.installId) == null && NexusModManager.hasCompletePendingLocalContent(context, it) }
            .forEach { install ->
                val type = LocalModSourceType.fromInstallSource(install.source) ?: return@forEach
                val request = LocalModImportRequest(install.installId, install.appId, type, install.modName, install.fileName, install.version, install.sizeBytes)
                runCatching { NexusModManager.importLocalMod(context, request, emptyList()) {} }
            }
    }
}
