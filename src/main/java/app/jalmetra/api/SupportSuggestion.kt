package app.jalmetra.api

/** What a suggestion may name inside a setting: the settings that hold `key=value` lists. */
object SupportSuggestion {
    val KV_PARENTS: Set<String> = setOf("graphicsDriverConfig", "dxwrapperConfig")
}
