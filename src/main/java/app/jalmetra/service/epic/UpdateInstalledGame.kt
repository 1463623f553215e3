/*
 * Saves updated game info via the manager; does nothing without a service instance.
 */
package app.jalmetra.service.epic

import app.jalmetra.data.EpicGame

/**
 * Update installed game info.
 */
suspend fun updateInstalledGame(updatedGame: EpicGame) {
    EpicService.getInstance()?.epicManager?.updateGame(updatedGame)
}
