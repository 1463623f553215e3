package app.jalmetra.html5.shim

/** The page's bridge to Steamworks (the steamworks-noop shim stands in for it in the page); the session hands it to the teardown, which calls none of its members yet. */
class SteamworksJsBridge
