package app.jalmetra.html5.host

/** An Electron game's app archive set up for the web player; the session hands it to the teardown, which calls none of its members yet. */
class ElectronAsarSetup
