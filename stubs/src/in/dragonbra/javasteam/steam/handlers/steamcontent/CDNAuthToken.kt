// Stand-in for JavaSteam's CDNAuthToken (the served JavaSteam 1.2.0 has none): the token a content
// server's chunk requests carry, as SteamContent.getCDNAuthToken hands it.
package `in`.dragonbra.javasteam.steam.handlers.steamcontent

class CDNAuthToken(val token: String)
