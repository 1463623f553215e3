package app.jalmetra.service.gog

/** Where GOG games go, and how a container's language names GOG's installer languages. */
object GOGConstants {
    /** The default folder for GOG games; the GOG service sets it when it starts. */
    var defaultGOGGamesPath: String = ""

    /** The client the app signs in to GOG as, and where GOG's sign-in page sends the code. */
    const val GOG_CLIENT_ID = "YOUR_GOG_CLIENT_ID"
    const val GOG_CLIENT_SECRET = "YOUR_GOG_CLIENT_SECRET"
    const val GOG_REDIRECT_URI = "https://embed.gog.com/on_login_success?origin=client"

    /** GOG's language codes for each container language. */
    val CONTAINER_LANGUAGE_TO_GOG_CODES: Map<String, List<String>> = mapOf(
        "english" to listOf("en", "en-US", "en-GB"),
        "german" to listOf("de", "de-DE"),
        "french" to listOf("fr", "fr-FR"),
        "spanish" to listOf("es", "es-ES"),
        "latam" to listOf("es_mx", "es-MX"),
        "italian" to listOf("it", "it-IT"),
        "polish" to listOf("pl", "pl-PL"),
        "russian" to listOf("ru", "ru-RU"),
        "portuguese" to listOf("pt", "pt-PT"),
        "brazilian" to listOf("br", "pt-BR"),
        "japanese" to listOf("jp", "ja-JP"),
        "koreana" to listOf("ko", "ko-KR"),
        "schinese" to listOf("cn", "zh-Hans"),
        "tchinese" to listOf("zh", "zh-Hant"),
        "turkish" to listOf("tr", "tr-TR"),
        "czech" to listOf("cz", "cs-CZ"),
        "hungarian" to listOf("hu", "hu-HU"),
        "dutch" to listOf("nl", "nl-NL"),
    )

    /** The codes for [language]; a language not in the table is taken as a code itself. */
    fun containerLanguageToGogCodes(language: String): List<String> =
        CONTAINER_LANGUAGE_TO_GOG_CODES[language.lowercase()] ?: listOf(language)
}
