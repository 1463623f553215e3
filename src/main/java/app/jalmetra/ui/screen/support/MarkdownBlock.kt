package app.jalmetra.ui.screen.support

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/** Block-level piece of a markdown text: ```fenced``` code, or one prose paragraph. */
sealed class MarkdownBlock {
    /**
     * Raw text between the fences, kept as a plain String without styling.
     */
    data class Code(val code: String) : MarkdownBlock()
    data class Paragraph(val text: AnnotatedString) : MarkdownBlock()
}

/**
 * [text]'s blocks in order: each ```fenced``` run (less its opening line's language tag) as a
 * [MarkdownBlock.Code], the rest as a [MarkdownBlock.Paragraph] per blank-line-separated run, its
 * **bold** and `code` spans styled.
 */
fun markdownBlocks(text: String): List<MarkdownBlock> =
    text.split("```").flatMapIndexed { i, part ->
        if (i % 2 == 1) {
            listOf(MarkdownBlock.Code(part.substringAfter('\n', part).trimEnd('\n')))
        } else {
            part.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }.map { MarkdownBlock.Paragraph(inlineMarkdown(it)) }
        }
    }

private val INLINE_SPAN = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`")

private fun inlineMarkdown(text: String) = buildAnnotatedString {
    var at = 0
    for (match in INLINE_SPAN.findAll(text)) {
        append(text, at, match.range.first)
        val bold = match.groups[1]
        if (bold != null) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold.value) }
        } else {
            withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(match.groupValues[2]) }
        }
        at = match.range.last + 1
    }
    append(text, at, text.length)
}
