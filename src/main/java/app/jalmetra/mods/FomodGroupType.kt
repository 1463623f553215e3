package app.jalmetra.mods

/** Supported FOMOD plugin-selection group cardinalities. */
enum class FomodGroupType {
    SELECT_EXACTLY_ONE,
    SELECT_AT_MOST_ONE,
    SELECT_AT_LEAST_ONE,
    /**
     * Unlike SELECT_AT_LEAST_ONE, this also allows choosing no plugin at all.
     */
    SELECT_ANY,
}
