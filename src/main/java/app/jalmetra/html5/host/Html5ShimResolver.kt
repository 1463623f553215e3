package app.jalmetra.html5.host

import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.html5.profile.PackShimPlacement
import app.jalmetra.html5.shim.ShimBundles

private fun appendUrl(ids: MutableList<String>, id: String) {
    val url = ShimBundles.urlFor(id) ?: return
    // Skipping a URL already present means a shim also listed in the manifest keeps its manifest
    // position.
    if (url !in ids) ids.add(url)
}

private fun prependUrl(ids: MutableList<String>, id: String) {
    val url = ShimBundles.urlFor(id) ?: return
    // Each call inserts at index 0, so among prepended shims the last call ends up first.
    if (url !in ids) ids.add(0, url)
}

/** The ordered [ShimBundles] URL list for a launch. Manifest shims come first, default shims are
 *  appended after them, and core shims are prepended, so the last prepended shim ends up first.
 *  A URL already in the list is never added twice; ids without a bundle are skipped. */
fun resolveShimUrls(
    profile: EngineProfile?,
    resolvedMode: String,
    includeDiagnostic: Boolean = false,
    debugRun: Boolean = false,
): List<String> {
    val ids = mutableListOf<String>()

    // manifest-declared shims in manifest order
    profile?.shims?.mapNotNullTo(ids) { ShimBundles.urlFor(it) }

    appendUrl(ids, "gamepad")
    // A null profile counts as enabled.
    if (profile?.suppressGamepadKbdEcho ?: true) appendUrl(ids, "gamepad-kbd-suppress")
    if (profile?.desktopUaSpoof == true) appendUrl(ids, "desktop-spoof")
    appendUrl(ids, "touch")
    appendUrl(ids, "physical-mouse")
    appendUrl(ids, "steamworks-noop")
    appendUrl(ids, "greenworks-noop")
    appendUrl(ids, "webgl-caps-probe")
    if (debugRun) appendUrl(ids, "diag-game")
    appendUrl(ids, "base-background")
    appendUrl(ids, "audio-registry")
    appendUrl(ids, "node-globals")
    appendUrl(ids, "manual-focus-hold")
    // Pack shim placement comes from the profile.
    profile?.engine?.let { engine ->
        val packId = "pack-${engine.removePrefix("pack:")}"
        when (profile.packShimPlacement) {
            PackShimPlacement.APPEND -> appendUrl(ids, packId)
            PackShimPlacement.PREPEND -> prependUrl(ids, packId)
            PackShimPlacement.NONE -> { }
        }
    }
    // Prepends run after every append, so these land ahead of manifest shims. A PREPEND pack shim
    // ends up after all of them.
    prependUrl(ids, "path")
    prependUrl(ids, "crypto")
    prependUrl(ids, "events")
    prependUrl(ids, "os")
    prependUrl(ids, "url-sanitize")
    prependUrl(ids, "viewport-inset")
    prependUrl(ids, "yaml-bridge")
    prependUrl(ids, "js-yaml")
    prependUrl(ids, "fs")
    if (includeDiagnostic) prependUrl(ids, "diagnostic")
    prependUrl(ids, "ls-restore")
    prependUrl(ids, "input-synth")
    prependUrl(ids, "require-dispatcher")
    prependUrl(ids, "audio-latency")
    prependUrl(ids, "web-audio-compat")
    prependUrl(ids, "audio-decode-serial")
    // Worker shims only for the Construct 3 pack with the worker shim enabled.
    if (profile?.engine == "pack:c3" && profile.workerShim) {
        prependUrl(ids, "opfs-hydrate-inbound")
        prependUrl(ids, "worker-install")
    }
    // This is appended last, so it follows all defaults and an APPEND pack shim.
    appendUrl(ids, "text-picture-cache")
    return ids.toList()
}
