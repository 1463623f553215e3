/*
 * Lists, as strings, the ids of apps whose isDownloaded flag is set.
 */
package app.jalmetra.shadercache

import app.jalmetra.data.AppInfo
import app.jalmetra.db.dao.AppInfoDao

suspend fun installedAppIds(
    appInfoDao: AppInfoDao,
): List<String> {
    // Loads all rows, then drops non-downloaded apps in memory before converting ids.
    return appInfoDao.getAll()
        .filter { app: AppInfo -> app.isDownloaded }
        .map { app: AppInfo -> app.id.toString() }
}
