package app.jalmetra.theme

/** A single `property: value` declaration. */
data class CssDecl(
    val property: String,
    val value: String,
    val important: Boolean,
)
