package app.jalmetra.ui.enums

/** The Steam connection as the connection banners show it. */
enum class ConnectionState {
    CONNECTING,
    CONNECTED,
}
