package app.jalmetra.data

/** The signed-in Epic account: its tokens, id and name. */
data class EpicCredentials(
    val accessToken: String,
    val refreshToken: String,
    val accountId: String,
    val displayName: String,
)
