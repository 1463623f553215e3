// Stand-in for a JavaSteam member: the JavaSteam served here (1.2.0) keeps no persona name on
// SteamFriends (later versions read it from the session's persona state). No Steam session runs in
// this tree, so there is no name: the Ubisoft session file then leaves its optional persona out.
package app.jalmetra.service.ubisoft

import `in`.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends

internal val SteamFriends.personaName: String? get() = null
