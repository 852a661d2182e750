/*
 * Checks fixed input against exact output: cleanMarkdown strips page noise and normalises blank
 * lines, and parseMarkdownBlocks splits text into blocks.
 */
package com.jalberix.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The cleaning and splitting rules that the reading screen rests on. */
class CleanMarkdownTest {
    @Test fun noiseLinesAreDroppedAndInlineLinksAndTagsStripped() {
        val page = listOf(
            "[跳转到内容]",
            "维基百科，自由的百科全书",
            "此条目需要补充更多来源。",
            "关于其他用法，请见“消歧义”。",
            "关于本站",
            "## 历史[编辑]",
            "<div class=\"x\">",
            "280.8w 阅读",
            "[[1]]",
            "见[首页](/wiki/Main)与[图](//img.example/a.png)[[2]]<sup>[3]</sup>。",
            "<span class=\"a\">保留</span><a href=\"https://x.example\">链接</a><small>小</small>",
            "<br>",
        ).joinToString("\n")
        // Of the noise lines only the site-info line survives; link targets, footnote marks, sup
        // content and span, a and small tags are removed, but the text inside those tags and a
        // lone <br> stay.
        assertEquals("关于本站\n见首页与图。\n保留链接\n<br>", cleanMarkdown(page))
    }

    @Test fun blankRunsCollapseAndBlockElementsGetABlankLineBefore() {
        val page = "\n\n  第一段\n\n\n\n第二段\n| a | b |\n| - | - |\n引文前\n> 引文\n说明\n```\n\n\n"
        // Leading and trailing blank lines vanish and four blank lines become one; tables, quotes
        // and fences get one blank line before them but none after.
        assertEquals(
            "  第一段\n\n第二段\n\n| a | b |\n| - | - |\n引文前\n\n> 引文\n说明\n\n```",
            cleanMarkdown(page),
        )
    }

    @Test fun indentationOfCodeAndNestedListsIsKept() {
        val lines = cleanMarkdown("- a\n  - b\n```\nif (x) {\n    y()\n}\n```").lines()
        assertTrue("  - b" in lines && "    y()" in lines)
    }

    @Test fun blocksSplitOnBlankLinesButCodeFencesStayWhole() {
        val text = "a\nb\n\n\n  ```kotlin\nval x = 1\n\nval y = 2\n```\nc\n\n```\nopen\n\nfence"
        // An indented fence opener still counts, and a blank line inside the fence does not split
        // it; two blank lines give no empty block, and an unclosed fence runs to the end.
        assertEquals(
            listOf("a\nb", "  ```kotlin\nval x = 1\n\nval y = 2\n```", "c", "```\nopen\n\nfence"),
            parseMarkdownBlocks(text),
        )
    }
}
