package app.jalmetra.service.ubisoft

import java.io.File

/**
 * Places the Ubisoft helper beside a game for a bionic Steam launch: the extracted helper's files
 * go into the install dir's `.jalmetra-ubisoft` folder, which title detection skips.
 */
object UbisoftHelperDeployment {
    fun prepare(filesDir: File, installDir: File) {
        check(UbisoftHelperArchive.isReady(filesDir)) { "Ubisoft helper archive is not installed" }
        val target = File(installDir, ".jalmetra-ubisoft")
        if (!target.isDirectory && !target.mkdirs()) error("Cannot create ${target.path}")
        UbisoftHelperArchive.directory(filesDir).listFiles().orEmpty().filter { it.isFile }.forEach {
            it.copyTo(File(target, it.name), overwrite = true)
        }
    }
}
