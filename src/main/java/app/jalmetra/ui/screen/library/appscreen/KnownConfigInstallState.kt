package app.jalmetra.ui.screen.library.appscreen

/** The install of a known config's content packages: the package [entryName] at [progress] (-1 while unknown). */
data class KnownConfigInstallState(val active: Boolean, val progress: Float, val entryName: String)
