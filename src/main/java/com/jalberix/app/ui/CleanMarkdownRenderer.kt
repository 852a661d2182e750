/*
 * Turns Markdown scraped from web pages into a scrolling list of rendered chunks. cleanMarkdown
 * drops whole noise lines, strips inline link, citation and HTML markers, collapses blank runs,
 * trims the ends and puts a blank line before table, fence and quote lines. parseMarkdownBlocks
 * then cuts the cleaned text at blank lines and fenced-code boundaries. CleanMarkdownRenderer runs
 * the two in that order, remembering each result, and renders every chunk as its own Markdown item
 * in a LazyColumn. Cleaning must come first, because the blank lines it inserts are what the
 * splitter uses as block boundaries.
 */
package com.jalberix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownDimens

/**
 * 将Markdown文本按段落分割成块
 * 每个块是独立的Markdown文本，可以单独传给Markdown组件渲染
 */
fun parseMarkdownBlocks(markdown: String): List<String> {
    // The buffer holds the block being built, and inCodeBlock says whether a fence is open. For
    // example, "a\nb\n\n```\nx\n\ny\n```" gives ["a\nb", "```\nx\n\ny\n```"], because blank lines
    // inside a fence do not split it.
    val blocks = mutableListOf<String>()
    val buffer = StringBuilder()
    var inCodeBlock = false

    for (line in markdown.lines()) {
        val trimmed = line.trim()

        // 代码块边界检测
        if (trimmed.startsWith("```")) {
            // Any line whose trimmed text starts with ``` toggles the state, so a fence line
            // carrying a language tag also closes an open fence.
            if (!inCodeBlock) {
                // 开始代码块，先flush之前的缓冲
                if (buffer.isNotEmpty()) {
                    blocks.add(buffer.toString().trimEnd())
                    buffer.clear()
                }
                inCodeBlock = true
                buffer.append(line)
                buffer.append("\n")
            } else {
                // 结束代码块
                buffer.append(line)
                // The closing fence is flushed at once, so text right after it starts a new block
                // even without a blank line in between.
                blocks.add(buffer.toString().trimEnd())
                buffer.clear()
                inCodeBlock = false
            }
            continue
        }

        // Code lines are kept verbatim, with their indentation and blank lines, until the closing
        // fence.
        if (inCodeBlock) {
            buffer.append(line)
            buffer.append("\n")
            continue
        }

        // 空行分段
        if (line.isBlank()) {
            if (buffer.isNotEmpty()) {
                blocks.add(buffer.toString().trimEnd())
                buffer.clear()
            }
            continue
        }

        // 非空行，追加到缓冲区
        if (buffer.isNotEmpty()) buffer.append("\n")
        buffer.append(line)
    }

    // An unclosed fence or a last paragraph with no trailing blank line is still emitted here.
    if (buffer.isNotEmpty()) {
        blocks.add(buffer.toString().trimEnd())
    }

    return blocks.filter { it.isNotBlank() }
}

/**
 * 从网页抓取的原始Markdown中清理噪音，提取正文
 */
fun cleanMarkdown(markdown: String): String {
    // Four passes run in order: drop whole lines, strip inline markers, collapse blank runs and
    // trim the ends, then add blank lines before block elements.
    val lines = markdown.lines()
    val cleaned = mutableListOf<String>()

    for (line in lines) {
        val trimmed = line.trim()

        // 保留空行
        if (trimmed.isEmpty()) {
            // Blank lines are kept so that paragraph breaks survive until the collapsing pass.
            cleaned.add(line)
            continue
        }

        // === 整行跳过的规则（纯噪音）===

        // 编辑链接
        if (trimmed.contains("[编辑]")) continue

        // 跳转到内容链接
        if (trimmed.startsWith("[跳转到内容]")) continue

        // 维基百科页面填充文字
        if (trimmed == "维基百科，自由的百科全书") continue
        if (trimmed.startsWith("此条目")) continue
        // Both parts must be present; a line starting with "关于" alone is kept.
        if (trimmed.startsWith("关于") && trimmed.contains("请见")) continue

        // 图片链接 (//upload.wikimedia.org/...)
        if (trimmed.contains("//upload.wikimedia.org/wikipedia/commons/thumb/")) continue

        // 跳过重定向到
        if (trimmed.startsWith("（重定向自")) continue

        // 最新推荐文章于MM-DD...
        if (trimmed.contains("最新推荐文章于")) continue

        // 版权声明
        if (trimmed.contains("版权声明")) continue

        // CC 版权信息
        if (trimmed.contains("本内容遵循CC")) continue

        // GEO检测
        if (trimmed.contains("[GEO检测]")) continue

        // 收录及转载说明
        if (trimmed.contains("收录于") || trimmed.contains("该文章已生成") || trimmed.contains("请附上原文") || trimmed.contains("转载请附上")) continue

        // 博客相关
        if (trimmed.contains("本文为博主")) continue
        // 纯阅读数行（如 280.8w 阅读）
        if (trimmed.matches(Regex("""\d+\.\d+w 阅读"""))) continue
        // CC BY-SA 行
        if (trimmed.contains("CC ") && trimmed.contains("BY-SA")) continue
        // CSDN 图片行
        if (trimmed.contains("csdnimg.cn") && trimmed.contains("newHeart")) continue

        // 关注者/浏览数（独立行）
        if (trimmed.startsWith("关注者") && trimmed.matches(Regex("""关注者\d+"""))) continue
        // matches() needs the whole line to fit, so "被浏览12345" is dropped while "被浏览 12" or text
        // after the number keeps the line.
        if (trimmed.startsWith("被浏览") && trimmed.matches(Regex("""被浏览\d+"""))) continue

        // 引用编号行
        if (trimmed.matches(Regex("""\[\[\d+\]\]"""))) continue

        // CSS类名显示行
        if (trimmed.startsWith(".mw-parser-output")) continue
        // Drops a line that starts with "." and ends in a brace pair, such as ".foo{color:red}".
        if (trimmed.matches(Regex("""^\..*\{.*\}"""))) continue

        // 独立HTML标签行（保留 img 和 br）
        if (trimmed.matches(Regex("""^<[^>]+>$""")) && !trimmed.startsWith("<img") && !trimmed.startsWith("<br")) continue

        cleaned.add(line)
    }

    // 逐行清理内嵌的噪音标记
    val stripped = mutableListOf<String>()
    for (line in cleaned) {
        // Only links whose target starts with "/" are unwrapped; absolute http(s) links stay. The
        // link text cannot contain "]".
        var result = line

        // 移除站内相对链接 [text](/...) → text
        result = result.replace(Regex("""\[([^\]]*?)\]\(/[^\)]*?\)""")) { it.groupValues[1] }

        // 移除协议相对链接 [text](//...) → text
        result = result.replace(Regex("""\[([^\]]*?)\]\(//[^\)]*?\)""")) { it.groupValues[1] }

        // 移除引用上标 [[N]] → 空
        result = result.replace(Regex("""\[\[\d+\]\]"""), "")

        // 移除【编辑】标记
        result = result.replace(Regex("""\[编辑\]"""), "")

        // 移除 sup 标签及内容
        result = result.replace(Regex("""<sup[^>]*>.*?</sup>"""), "")

        // 移除 small 标签及内容
        result = result.replace(Regex("""<small[^>]*>.*?</small>"""), "")

        // 移除 span 标签但保留内容（去掉样式wrapper）
        result = result.replace(Regex("""<span[^>]*>(.*?)</span>"""), "$1")

        // 移除 a 标签, 保留链接文字
        result = result.replace(Regex("""<a[^>]*>(.*?)</a>""")) { it.groupValues[1] }

        // Only trailing whitespace goes: the indentation of code and nested lists stays, and blank
        // lines become "".
        stripped.add(result.trimEnd())
    }

    // 去除多余的连续空行
    val deduped = mutableListOf<String>()
    // Runs of blank lines collapse to one; for example, three blank lines in a row become a single
    // "".
    var lastWasEmpty = false
    for (line in stripped) {
        if (line.isBlank()) {
            if (!lastWasEmpty) {
                deduped.add(line)
                lastWasEmpty = true
            }
        } else {
            deduped.add(line)
            lastWasEmpty = false
        }
    }

    // 去除开头空行
    var startIdx = 0
    // If every line is blank, startIdx reaches the size, the window is empty and the result is "".
    while (startIdx < deduped.size && deduped[startIdx].isBlank()) startIdx++

    // 去除结尾空行
    var endIdx = deduped.size
    while (endIdx > startIdx && deduped[endIdx - 1].isBlank()) endIdx--

    // 确保Markdown块级元素前有空行
    val result = mutableListOf<String>()
    for (i in startIdx until endIdx) {
        val current = deduped[i]
        // prev is read from the output, so a blank line inserted just before counts, and the first
        // line never gets a blank before it because prev is null.
        val prev = result.lastOrNull()

        // 表格行：插入前需要空行
        if (current.startsWith("|") && prev != null && prev.isNotEmpty() && !prev.startsWith("|")) {
            result.add("")
        }
        // 代码块：插入前需要空行
        if (current.startsWith("```") && prev != null && prev.isNotEmpty() && !prev.startsWith("```")) {
            result.add("")
        }
        // 引用块：插入前需要空行
        if (current.startsWith(">") && prev != null && prev.isNotEmpty() && !prev.startsWith(">")) {
            result.add("")
        }

        result.add(current)
    }

    return result.joinToString("\n")
}

/**
 * CleanMarkdownRenderer - 带噪音清理功能的Markdown渲染器
 *
 * 按段落分块，使用 LazyColumn 渲染
 * 每个段落由独立的 Markdown 组件渲染
 *
 * @param markdown 原始Markdown文本（可能包含网页噪音）
 * @param modifier 修饰符
 * @param onLinkClick 链接点击回调（未使用）
 */
@Composable
fun CleanMarkdownRenderer(
    markdown: String,
    modifier: Modifier = Modifier,
    onLinkClick: (String) -> Unit = {}
) {
    // Cleaning reruns only when the markdown string changes, and splitting reruns only when the
    // cleaned text changes.
    val cleaned = remember(markdown) { cleanMarkdown(markdown) }
    val blocks = remember(cleaned) { parseMarkdownBlocks(cleaned) }

    LazyColumn(
        modifier = modifier.fillMaxWidth()
    ) {
        // Items are addressed by index with no key; each block is parsed and styled on its own
        // with the fixed heading, body and code sizes below.
        items(blocks.size) { index ->
            Markdown(
                content = blocks[index],
                colors = markdownColor(),
                typography = markdownTypography(
                    h1 = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp),
                    h2 = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp),
                    h3 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp),
                    h4 = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
                    h5 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp),
                    h6 = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
                    text = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
                    code = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 20.sp)
                ),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                dimens = markdownDimens()
            )
        }
    }
}
