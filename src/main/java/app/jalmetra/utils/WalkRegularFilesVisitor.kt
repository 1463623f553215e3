package app.jalmetra.utils

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.ArrayList

// Collects every regular file of the walked tree into [out]. A file that
// can't be visited aborts the walk with its I/O error.
class WalkRegularFilesVisitor internal constructor(
    private val out: ArrayList<Path>,
) : SimpleFileVisitor<Path>() {

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        // Entries reported as anything other than regular files are not collected.
        if (attrs.isRegularFile) {
            out.add(file)
        }
        return FileVisitResult.CONTINUE
    }

    /**
     * Rethrowing aborts the whole walk, so no partial list is used.
     */
    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
        throw exc
    }
}
