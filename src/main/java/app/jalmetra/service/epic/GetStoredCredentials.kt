/*
 * Delegates loading stored Epic credentials to the auth manager and returns its Result unchanged.
 */
package app.jalmetra.service.epic

import android.content.Context
import app.jalmetra.data.EpicCredentials

/**
 * Get stored Epic credentials.
 */
suspend fun getStoredCredentials(context: Context): Result<EpicCredentials> {
    return EpicAuthManager.getStoredCredentials(context)
}
