package app.jalmetra.html5.asar

import app.jalmetra.html5.fingerprint.DirectoryRef

class AsarDirectoryRef(private val archive: ElectronArchive) : DirectoryRef {
    override fun exists(relPath: String): Boolean = archive.exists(relPath)

    override fun listFiles(relPath: String): List<String> = archive.listFiles(relPath)
}
