package app.jalmetra.theme

/** One @keyframes definition, kept as raw body text. */
data class CssKeyframes(val name: String, val body: String)
