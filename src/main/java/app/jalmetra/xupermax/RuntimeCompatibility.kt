package app.jalmetra.xupermax

/** Device and runtime compatibility rules. */
object RuntimeCompatibility {
    enum class Chip(val label: String) { SNAPDRAGON("Snapdragon"), MEDIATEK("MediaTek"), EXYNOS("Exynos"), TENSOR("Tensor") }

    fun chip(model: String?, manufacturer: String?, board: String?): Chip? {
        val hint = "${model.orEmpty()} ${board.orEmpty()}"
        return when {
            Regex("\\b(?:tensor|gs101|gs201|zumapro|zuma|laguna)\\b", RegexOption.IGNORE_CASE).containsMatchIn(hint) -> Chip.TENSOR
            Regex("\\b(?:exynos|s5e\\d+)", RegexOption.IGNORE_CASE).containsMatchIn(hint) -> Chip.EXYNOS
            Regex("\\b(?:dimensity|helio|mt\\d{4})", RegexOption.IGNORE_CASE).containsMatchIn(hint) -> Chip.MEDIATEK
            Regex("\\b(?:snapdragon|qcom|sm\\d{4}|msm\\d{4}|sdm\\d{3})", RegexOption.IGNORE_CASE).containsMatchIn(hint) -> Chip.SNAPDRAGON
            else -> null
        } ?: when {
            manufacturer.orEmpty().contains("mediatek", ignoreCase = true) -> Chip.MEDIATEK
            manufacturer.orEmpty().contains("qualcomm", ignoreCase = true) -> Chip.SNAPDRAGON
            else -> null
        }
    }

    /** Low-RAM devices, or those with at most 4 GiB, prefer a lightweight first boot unless a known profile exists. */
    fun preferLightweightFirstBoot(lowRam: Boolean, ramBytes: Long, hasKnownProfile: Boolean): Boolean =
        !hasKnownProfile && (lowRam || ramBytes in 1..4L * 1024 * 1024 * 1024)

    /** True when the profile has no explicit dxwrapper value. */
    fun shouldInferDirectX(profile: Map<String, Any?>?): Boolean =
        (profile?.get("dxwrapper") as? String).isNullOrBlank()

    /**
     * Keeps the last 1% reserved; fractions outside [0, 1) are reported as indeterminate (-1).
     */
    fun preparationProgress(fraction: Float): Float =
        if (fraction >= 0f && fraction < 1f) fraction.coerceAtMost(0.99f) else -1f

    fun legacyAdrenoDxvkUpgrade(version: String, isAdreno6xx: Boolean, isAndroid10OrOlder: Boolean): String? =
        if (isAdreno6xx && isAndroid10OrOlder && version == "async-1.10.3") "1.10.9-sarek" else null

    /** Prefers the current version, then the recommended one, then the first available, case-insensitively. */
    fun compatibleVersion(current: String, installedOrBundled: List<String>, recommended: String): String =
        installedOrBundled.firstOrNull { it.equals(current, ignoreCase = true) }
            ?: installedOrBundled.firstOrNull { it.equals(recommended, ignoreCase = true) }
            ?: installedOrBundled.firstOrNull()
            ?: recommended
}
