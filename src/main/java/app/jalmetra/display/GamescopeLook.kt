package app.jalmetra.display

import app.jalmetra.R

/**
 * gamescope's colour "look": a `.cube` LUT gamescope applies to its output. Each entry carries its
 * id, the `<id>_g22.cube` LUT file name derived from it, and a label resource.
 */
enum class GamescopeLook(val id: String, val labelRes: Int) {
    /**
     * The empty id means no look, and fromId maps "" back here.
     */
    OFF("", R.string.gamescope_look_off),
    GRAYSCALE("grayscale", R.string.gamescope_look_grayscale),
    INVERT_COLORS("invertcolors", R.string.gamescope_look_invertcolors),
    INVERT_BRIGHTNESS("invertbrightness", R.string.gamescope_look_invertbrightness),
    CB_DEUT("cb_deut", R.string.gamescope_look_cb_deut),
    CB_PROT("cb_prot", R.string.gamescope_look_cb_prot),
    CB_TRIT("cb_trit", R.string.gamescope_look_cb_trit);

    /** LUT file name for this look. */
    val lutFileName: String get() = "${id}_g22.cube"

    companion object {
        /** Parse a stored id; null/unknown → null, "" → OFF. */
        fun fromId(id: String?): GamescopeLook? = when {
            id == null -> null
            id.isEmpty() -> OFF
            else -> entries.firstOrNull { it.id == id }
        }
    }
}
