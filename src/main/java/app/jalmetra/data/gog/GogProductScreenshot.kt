/*
 * Serializable holder for a screenshot's formatter_template_url, which defaults to empty when the
 * key is missing.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GogProductScreenshot(
    @SerialName("formatter_template_url")
    val formatterTemplateUrl: String = "",
)
