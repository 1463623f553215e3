package app.jalmetra.service.download

/**
 * Picks the manifest request code from the (candidate, code) pairs looked up so far, in order.
 *
 * - Returns the first code that is present and non-zero.
 * - If there is none, returns 0 when every answer is exactly 0.
 * - Otherwise (no answers, or some answer missing) returns null.
 */
fun pickManifestRequestCode(answers: List<Pair<Int, Long?>>): Long? {
    // A null answer counts as no data.
    val withData = answers.filter { (it.second ?: 0L) != 0L }
    if (withData.isNotEmpty()) return withData.first().second
    // all() holds for an empty list, so the emptiness check keeps no answers at null; one null
    // answer also blocks 0.
    if (answers.isNotEmpty() && answers.all { it.second == 0L }) return 0L
    return null
}

/**
 * Looks up the candidates in order and stops at the first one that yields a non-zero code,
 * returning that code together with the candidate it came from. If no candidate yields one,
 * returns the picked code over all answers with no source candidate.
 */
suspend fun firstManifestRequestCode(
    candidates: List<Int>,
    lookup: suspend (Int) -> Long?,
): ManifestRequestCode {
    val answers = mutableListOf<Pair<Int, Long?>>()
    for (candidate in candidates) {
        val raw = lookup(candidate)
        answers += candidate to raw
        // Earlier answers held no non-zero code, so any non-zero pick here is this candidate's.
        val picked = pickManifestRequestCode(answers)
        if (picked != null && picked != 0L) {
            return ManifestRequestCode(picked, candidate)
        }
    }
    return ManifestRequestCode(pickManifestRequestCode(answers), null)
}
