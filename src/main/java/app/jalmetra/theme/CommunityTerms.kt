package app.jalmetra.theme

/**
 * Only contact is optional and defaults to null; the other fields are required.
 */
data class CommunityTerms(
    val version: String,
    val uploadTerms: String,
    val copyrightPolicy: String,
    val contact: String? = null,
)
