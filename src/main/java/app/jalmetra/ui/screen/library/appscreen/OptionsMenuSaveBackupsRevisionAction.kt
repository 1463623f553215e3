/*
 * Bumps the saveBackupsRevision counter, which lives on BaseAppScreen itself and is shared across
 * instances.
 */
package app.jalmetra.ui.screen.library.appscreen

internal fun BaseAppScreen.incrementSaveBackupsRevision() {
        BaseAppScreen.saveBackupsRevision++
    }
