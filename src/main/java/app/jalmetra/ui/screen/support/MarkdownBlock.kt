package app.jalmetra.ui.screen.support

import androidx.compose.ui.text.AnnotatedString

/** Block-level piece of a markdown text: ```fenced``` code, or one prose paragraph. */
sealed class MarkdownBlock {
    /**
     * Raw text between the fences, kept as a plain String without styling.
     */
    data class Code(val code: String) : MarkdownBlock()
    data class Paragraph(val text: AnnotatedString) : MarkdownBlock()
}
