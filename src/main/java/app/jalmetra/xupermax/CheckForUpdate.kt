/*
 * Suspends while UpdateChecker fetches update info for the given import activity.
 */
package app.jalmetra.xupermax

import app.jalmetra.utils.UpdateChecker
import app.jalmetra.utils.UpdateInfo

internal suspend fun ImportActivity.checkForUpdate(): UpdateInfo = UpdateChecker.checkForUpdate(this)
