/*
 * Orders overwrite manifests by descending target path length, so longer, deeper target paths come
 * first when sorted.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModOverwriteManifest

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ManifestTargetPathLengthComparator : Comparator<ModOverwriteManifest> {
    override fun compare(a: ModOverwriteManifest, b: ModOverwriteManifest): Int =
        compareValues(b.targetPath.length, a.targetPath.length)
}
