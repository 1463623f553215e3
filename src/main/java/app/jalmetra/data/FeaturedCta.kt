/*
 * Plain value holding a single label string, a url and optional extras, without kotlinx
 * serialization.
 */
package app.jalmetra.data

data class FeaturedCta(
    val label: String,
    val url: String,
    val primary: Boolean = false,
    val type: String = "",
    val appId: Int? = null,
)
