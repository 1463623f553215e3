package app.jalmetra.ui.screen.support

import app.jalmetra.api.SupportApi

/** One chat entry: a real message, "Analysing…", the check run or the outcome prompt. */
internal sealed class ChatItem(val key: String) {
    class Entry(val message: SupportApi.Message) : ChatItem("m${message.id}")
    /**
     * Every Analysing item shares one key, so a keyed list can hold only one at a time.
     */
    class Analysing(val first: Boolean) : ChatItem("analysing")

    data object RunCheck : ChatItem("run_check")

    data object OutcomePrompt : ChatItem("outcome")
}
