/*
 * Sorts file and JSON pairs by their "blocks" integer, largest first; a missing key counts as
 * zero.
 */
package app.jalmetra.utils

import java.io.File
import java.util.Comparator
import kotlin.Pair
import org.json.JSONObject

private val BlocksDescendingByJson =
    Comparator<Pair<File, JSONObject>> { a, b -> b.second.optInt("blocks").compareTo(a.second.optInt("blocks")) }
