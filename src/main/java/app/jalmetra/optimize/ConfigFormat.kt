package app.jalmetra.optimize

/**
 * Reads and writes one on-disk syntax, addressing settings by
 * [FileOp.key].
 */
interface ConfigFormat {

    /** Current value for the op's key, or null when it does not exist. */
    fun read(text: String, op: FileOp): String?

    /** Stable identity of the entry [op] addresses. */
    fun entryKey(text: String, op: FileOp): String

    /** Every entry of [text], by entry key. */
    fun entries(text: String): Map<String, String>

    /** Returns every entry key [op] could address in [text]. */
    fun entryKeys(text: String, op: FileOp): Set<String> = setOf(entryKey(text, op))

    /** Group an op belongs to, for regrouping. Its key by default. */
    fun groupOf(op: FileOp): String = op.key

    /** Whether [op] alone applies and verifies against [text]. */
    fun canApply(text: String, op: FileOp): Boolean =
        try {
            // Uses the full read-back and blast-radius check, so an op that disturbs other entries
            // also counts as not applicable.
            ConfigFormats.applyVerified(this, text, listOf(op)); true
        } catch (e: FormatException) {
            // Only FormatException means "cannot apply"; any other exception propagates.
            false
        }

    /** Applies every op, failing loudly if any entry cannot be honoured. */
    fun apply(text: String, ops: List<FileOp>): String
}
