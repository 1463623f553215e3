package app.jalmetra.service.download

/** How a Steam download treats what is installed: [INSTALL] fetches every chosen depot (files already whole are kept), [UPDATE] only the depots whose manifest changed. */
enum class SteamDownloadMode { INSTALL, UPDATE }
