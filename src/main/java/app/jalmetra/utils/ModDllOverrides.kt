package app.jalmetra.utils

import java.io.File

/** Where mods' DLL overrides go: next to the game's executable inside its container. */
object ModDllOverrides {
    /**
     * The host file of the Windows path [executablePath] (`D:\Games\x.exe`, or relative to C:),
     * through the container's [drives] (letter to host folder) and its [driveC]; null when it
     * names no existing file.
     */
    fun resolveExecutable(executablePath: String, drives: Map<String, File>, driveC: File): File? {
        val path = executablePath.trim().replace('\\', '/')
        if (path.isEmpty()) return null
        val drive = path.takeIf { it.length >= 2 && it[1] == ':' }?.substring(0, 1)?.uppercase()
        val base = when (drive) {
            null, "C" -> driveC
            else -> drives[drive] ?: return null
        }
        return File(base, if (drive == null) path else path.substring(2)).takeIf { it.isFile }
    }
}
