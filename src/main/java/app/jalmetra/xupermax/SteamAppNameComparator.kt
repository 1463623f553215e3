/*
 * Orders Steam apps by lowercased name, so "apple" sorts before "Banana".
 */
package app.jalmetra.xupermax

import app.jalmetra.data.SteamApp

class SteamAppNameComparator : Comparator<SteamApp> {
    override fun compare(a: SteamApp, b: SteamApp) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
