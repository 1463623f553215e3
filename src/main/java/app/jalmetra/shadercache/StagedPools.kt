package app.jalmetra.shadercache

import java.io.File
import org.json.JSONObject

/**
 * On-disk staging for downloaded pools, kept apart from the live store files until adopted.
 */
internal object StagedPools {
    fun dir(filesDir: File): File = File(filesDir, "shadercache/staged")

    fun poolFile(dir: File, pool: ShaderPool): File = File(dir, "${pool.fileName}.foz")

    fun metaFile(dir: File, pool: ShaderPool): File = File(dir, "${pool.fileName}.json")

    /**
     * The size field is what isComplete compares against the staged file length.
     */
    fun meta(version: Long, sha256: String, size: Long, entries: Long): JSONObject =
        JSONObject()
            .put("version", version)
            .put("sha256", sha256)
            .put("size", size)
            .put("entries", entries)

    /**
     * A missing or unparsable meta file gives null.
     */
    fun readMeta(file: File): JSONObject? =
        if (!file.isFile) null else runCatching { JSONObject(file.readText()) }.getOrNull()

    private fun partialFile(dir: File, pool: ShaderPool): File =
        File(dir, "${pool.fileName}.foz.part")

    /** True when [meta] describes [staged] completely (size in meta == file size). */
    private fun isComplete(staged: File, meta: JSONObject?): Boolean =
        meta != null && staged.isFile && staged.length() == meta.optLong("size", -1L)

    /** Version of a complete staged pool, or null if absent or torn. */
    fun stagedVersion(dir: File, pool: ShaderPool): Long? =
        readMeta(metaFile(dir, pool))
            ?.takeIf { isComplete(poolFile(dir, pool), it) }
            ?.optLong("version")

    /**
     * Promote a complete staged pool over the live store files and return its meta.
     * Drops the staged pair and returns null when nothing complete is staged, the live
     * pool is already at least as new, or the swap fails.
     */
    fun adopt(
        dir: File,
        pool: ShaderPool,
        poolDir: File,
        poolFile: File,
        poolMetaFile: File,
        localVersion: Long?,
    ): JSONObject? {
        val staged = poolFile(dir, pool)
        val stagedMeta = metaFile(dir, pool)
        // Nothing is staged. Only a leftover partial download can remain.
        if (!staged.exists() && !stagedMeta.exists()) {
            partialFile(dir, pool).delete()
            return null
        }
        val meta = readMeta(stagedMeta)
        if (!isComplete(staged, meta)) {
            drop(dir, pool) // incomplete or unreadable staging
            return null
        }
        // isComplete passed, so meta is non-null. A missing version reads as 0.
        if (localVersion != null && meta!!.optLong("version") <= localVersion) {
            drop(dir, pool) // live pool is at least as new
            return null
        }
        // Move the incoming pair next to the live files before replacing them.
        poolDir.mkdirs()
        val adoptFile = File(poolDir, "${poolFile.name}.adopt")
        val adoptMeta = File(poolDir, "${poolMetaFile.name}.adopt")
        // rename can fail, for example across file systems, so copy instead. The copied original
        // is removed by drop below.
        if (!staged.renameTo(adoptFile) && runCatching { staged.copyTo(adoptFile, true) }.isFailure) {
            adoptFile.delete()
            adoptMeta.delete()
            drop(dir, pool)
            return null
        }
        // Write the meta before touching the live files, so a failure here leaves the live pair
        // intact.
        if (runCatching { adoptMeta.writeText(meta.toString()) }.isFailure) {
            adoptFile.delete()
            adoptMeta.delete()
            drop(dir, pool)
            return null
        }
        // Deleting the live meta first means a stop between the two renames leaves a pool file
        // without meta, never the new file paired with the old meta.
        poolMetaFile.delete()
        if (!adoptFile.renameTo(poolFile) || !adoptMeta.renameTo(poolMetaFile)) {
            adoptFile.delete()
            adoptMeta.delete()
            drop(dir, pool)
            return null
        }
        // Clears the staged original left by the copy fallback and any partial file.
        drop(dir, pool)
        return meta
    }

    fun drop(dir: File, pool: ShaderPool) {
        poolFile(dir, pool).delete()
        metaFile(dir, pool).delete()
        partialFile(dir, pool).delete()
    }

    /** Drop every staging file except those of [keep]. */
    fun dropAllExcept(dir: File, keep: Collection<ShaderPool>) {
        val keepNames = keep.flatMap {
            listOf("${it.fileName}.foz", "${it.fileName}.json", "${it.fileName}.foz.part")
        }.toSet()
        // listFiles gives null when the directory is missing, so nothing is deleted.
        // Subdirectories are never touched.
        dir.listFiles()?.forEach {
            if (it.isFile && it.name !in keepNames) it.delete()
        }
    }

    fun dropGame(dir: File, game: String, keep: Collection<ShaderPool> = emptyList()) {
        val keepNames = keep.flatMap {
            listOf("${it.fileName}.foz", "${it.fileName}.json", "${it.fileName}.foz.part")
        }.toSet()
        dir.listFiles()?.forEach {
            // Only this game's files are deleted. Other games' staging stays.
            if (it.isFile && it.name !in keepNames && ShaderPool.isFileOf(game, it.name)) it.delete()
        }
    }
}
