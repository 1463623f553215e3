package app.jalmetra.theme

/** An [Exception] carrying an error [code]; the message falls back to the code. */
class CommunityException(
    val code: String,
    message: String? = null,
) : Exception(message ?: code)
