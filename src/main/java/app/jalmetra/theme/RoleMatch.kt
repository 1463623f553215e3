package app.jalmetra.theme

/** A matched [SteamRole] with its priority and a readable description. */
data class RoleMatch(val role: SteamRole, val priority: Int, val readable: String)
