/*
 * Enumerates four cloud actions: none, download, upload and conflict.
 */
package app.jalmetra.service.ubisoft

enum class UbisoftCloudAction { NONE, DOWNLOAD, UPLOAD, CONFLICT }
