package com.jalberix.app.data

/**
 * A page read by `extract`: its title, its source and its Markdown text. success is true only
 * when the text is non-blank.
 */
data class ExtractedContent(
    val title: String,
    val source: String,
    val markdown: String,
    val success: Boolean,
)
