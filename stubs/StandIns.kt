// Stand-ins for the servers that the app calls, started in-process on a free port of 127.0.0.1.
// Each of the app's service addresses is a system property; start() points them here:
// - the search service (anysearch.endpoint): MCP JSON-RPC `tools/call` of search, batch_search,
//   get_sub_domains and extract, really searching the Markdown pages in stubs/pages;
// - the update files (anysearch.update, anysearch.announcement): served from a folder, stubs/files
//   by default, with "{base}" in a JSON file replaced by this server's address;
// - the translation service (anysearch.translate): word by word with a small English-Chinese
//   glossary, keeping unknown words.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.net.InetSocketAddress

class Page(val url: String, val domain: String, val subDomain: String, val date: String, val markdown: String) {
    val title = markdown.lines().first { it.startsWith("# ") }.removePrefix("# ")
}

object StandIns {
    val pages: List<Page> = File("stubs/pages").listFiles()!!.sorted().map { file ->
        val (head, body) = file.readText().split("\n\n", limit = 2)
        val meta = head.lines().associate { it.substringBefore(": ") to it.substringAfter(": ") }
        Page(meta.getValue("url"), meta.getValue("domain"), meta.getValue("sub_domain"), meta.getValue("date"), body)
    }

    private val glossary = mapOf(
        "a" to "一个", "and" to "和", "async" to "异步", "asynchronous" to "异步", "basics" to "基础",
        "blocking" to "阻塞", "call" to "调用", "cancelled" to "取消", "code" to "代码",
        "concurrency" to "并发", "coroutine" to "协程", "coroutines" to "协程", "function" to "函数",
        "functions" to "函数", "is" to "是", "kotlin" to "Kotlin", "later" to "稍后", "light" to "轻量",
        "pause" to "暂停", "resume" to "恢复", "runs" to "运行", "scope" to "作用域", "simple" to "简单",
        "structured" to "结构化", "suspend" to "挂起", "thread" to "线程", "write" to "编写",
    )

    /** Starts a new server and points the app's addresses at it; the caller stops it. */
    fun start(files: File = File("stubs/files")): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/mcp") { ex -> ex.reply(mcp(Json.parseToJsonElement(ex.body()).jsonObject)) }
        server.createContext("/translate") { ex ->
            val texts = Json.parseToJsonElement(ex.body()).jsonObject["source"]!!.jsonObject["text_list"]!!.jsonArray
            ex.reply(buildJsonObject {
                putJsonArray("auto_translation") { texts.forEach { add(JsonPrimitive(translate(it.jsonPrimitive.content))) } }
            }.toString())
        }
        server.createContext("/files/") { ex ->
            val file = File(files, ex.requestURI.path.removePrefix("/files/"))
            if (file.isFile) ex.reply(file.readText().replace("{base}", base)) else ex.reply(null)
        }
        server.start()
        System.setProperty("anysearch.endpoint", "$base/mcp")
        System.setProperty("anysearch.update", "$base/files/update.json")
        System.setProperty("anysearch.announcement", "$base/files/announcement.json")
        System.setProperty("anysearch.translate", "$base/translate")
        return server
    }

    private fun HttpExchange.body() = requestBody.readBytes().decodeToString()

    /** Answers 200 with the text, or 404 when there is none. */
    private fun HttpExchange.reply(text: String?) {
        val bytes = text?.encodeToByteArray()
        sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        bytes?.let { responseBody.write(it) }
        close()
    }

    /** A JSON-RPC `tools/call`: the tool's text in result.content, or null for an unknown URL. */
    private fun mcp(request: JsonObject): String? {
        val params = request["params"]!!.jsonObject
        val args = params["arguments"]!!.jsonObject
        fun arg(name: String) = args[name]?.jsonPrimitive?.content
        val text = when (params["name"]!!.jsonPrimitive.content) {
            "search" -> search(arg("query")!!, args["max_results"]?.jsonPrimitive?.int ?: 10, arg("domain"), arg("sub_domain"))
            "batch_search" -> args["queries"]!!.jsonArray.withIndex().joinToString("\n\n") { (i, q) ->
                val query = q.jsonObject["query"]!!.jsonPrimitive.content
                "## Query ${i + 1}: $query\n\n" + search(query, q.jsonObject["max_results"]?.jsonPrimitive?.int ?: 10, null, null)
            }
            "get_sub_domains" -> args["domains"]!!.jsonArray.map { it.jsonPrimitive.content }
                .mapNotNull { d ->
                    val subs = pages.filter { it.domain == d }.map { it.subDomain }.distinct()
                    if (subs.isEmpty()) null
                    else "## ${d.replaceFirstChar { it.uppercase() }} Domain\nsub_domains: ${subs.joinToString(", ")}"
                }
                .joinToString("\n\n").ifEmpty { "No matching verticals." }
            "extract" -> pages.find { it.url == arg("url") }?.let { "**Source**: ${it.url}\n\n${it.markdown}" }
                ?: return null
            else -> return null
        }
        return buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", request["id"]!!)
            putJsonObject("result") {
                put("content", JsonArray(listOf(buildJsonObject { put("type", "text"); put("text", text) })))
            }
        }.toString()
    }

    /** Pages ranked by how often the query's words stand in their title (thrice) and text. */
    private fun search(query: String, maxResults: Int, domain: String?, subDomain: String?): String {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        fun count(text: String) = words.sumOf { w -> text.lowercase().split(w).size - 1 }
        val hits = pages
            .filter { (domain == null || it.domain == domain) && (subDomain == null || it.subDomain == subDomain) }
            .map { it to 3 * count(it.title) + count(it.markdown) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(maxResults)
        if (hits.isEmpty()) return "No results for \"$query\"."
        return hits.withIndex().joinToString("\n\n") { (i, hit) ->
            val page = hit.first
            val lines = page.markdown.lines().filter { it.isNotBlank() && !it.startsWith("#") }
            val snippet = lines.firstOrNull { count(it) > 0 } ?: lines.first()
            "### ${i + 1}. ${page.title}\n**URL**: ${page.url} | date: ${page.date}\n${snippet.take(160)}"
        }
    }

    private fun translate(text: String) = Regex("[A-Za-z]+").replace(text) { glossary[it.value.lowercase()] ?: it.value }
}
