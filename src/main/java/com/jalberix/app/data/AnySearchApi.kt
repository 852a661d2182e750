/*
 * Wraps a remote tool server reached over JSON-RPC, plus two small JSON feeds and a translation
 * endpoint, behind suspend functions that run their blocking HTTP work on the IO dispatcher. Each
 * search-style method builds a tool argument object, sends it through callMcp, unwraps the text
 * payload with extractMcpContent, and then turns that markdown-like text into model objects with a
 * regex-based parser. All calls share one OkHttp client and one JSON configuration. Endpoint URLs
 * can be overridden through JVM system properties, and each one falls back to a built-in default.
 */
package com.jalberix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class AnySearchApi(private val apiKey: String) {

    /**
     * Uses one shared client for every request, so the 15-second connect and 60-second read limits
     * apply to tool calls, feed fetches and translation alike.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val endpoint = System.getProperty("anysearch.endpoint", "https://api.jalberix.com/mcp")

    private val jsonMedia = "application/json".toMediaType()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Each tool call gets its id from here, starting at 1. Because the counter is atomic,
     * concurrent calls on the same instance never share an id.
     */
    private val rpcId = AtomicInteger(1)

    // ---- MCP call ----

    private suspend fun callMcp(toolName: String, arguments: JsonObject): String =
        withContext(Dispatchers.IO) {
            val id = rpcId.getAndIncrement()
            val body = buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", id)
                put("method", "tools/call")
                putJsonObject("params") {
                    put("name", toolName)
                    put("arguments", arguments)
                }
            }

            val requestBuilder = Request.Builder().url(endpoint)
            // When the key is empty, the request is sent without any Authorization header.
            if (apiKey.isNotEmpty()) {
                requestBuilder.addHeader("Authorization", "Bearer $apiKey")
            }

            val request = requestBuilder
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Anysearch-Client", "anysearch-app/0.2.0")
                .post(body.toString().toRequestBody(jsonMedia))
                .build()

            // A non-2xx status throws, so callers of the search methods see an exception rather
            // than empty results. A missing body yields an empty string.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw Exception("API error: ${resp.code}")
                resp.body?.string() ?: ""
            }
        }

    /**
     * Joins the text field of every item in result.content with no separator. If that array is
     * missing or empty, or the response is not a JSON object, it returns the raw response
     * unchanged so the parsers still get something to scan.
     */
    private fun extractMcpContent(raw: String): String {
        return try {
            val root = json.parseToJsonElement(raw).jsonObject
            val result = root["result"]?.jsonObject
            val content = result?.get("content")?.jsonArray
            if (content != null && content.isNotEmpty()) {
                val sb = StringBuilder()
                for (item in content) {
                    // Items without a text field add nothing to the output.
                    sb.append(item.jsonObject["text"]?.jsonPrimitive?.contentOrNull ?: "")
                }
                sb.toString()
            } else {
                raw
            }
        } catch (_: Exception) {
            raw
        }
    }

    // ---- Search methods ----

    suspend fun search(query: String, maxResults: Int = 10, domain: String? = null, subDomain: String? = null): List<SearchResult> {
        val args = buildJsonObject {
            put("query", query)
            put("max_results", maxResults)
            // Optional filters are left out of the arguments entirely when null, rather than being
            // sent as JSON null.
            if (domain != null) put("domain", domain)
            if (subDomain != null) put("sub_domain", subDomain)
        }
        val raw = callMcp("search", args)
        return parseSearchResults(extractMcpContent(raw))
    }

    /**
     * The results are keyed by query string. If a query appears twice, both entries write to the
     * same key, and the later section's results win.
     */
    suspend fun batchSearch(queries: List<String>, maxResults: Int = 10): Map<String, List<SearchResult>> {
        val args = buildJsonObject {
            put("queries", JsonArray(queries.map { q ->
                buildJsonObject {
                    put("query", q)
                    put("max_results", maxResults)
                }
            }))
        }
        val raw = callMcp("batch_search", args)
        return parseBatchResults(extractMcpContent(raw), queries)
    }

    suspend fun getSubDomains(domains: List<String>): List<VerticalDomain> {
        val args = buildJsonObject {
            put("domains", JsonArray(domains.map { JsonPrimitive(it) }))
        }
        val raw = callMcp("get_sub_domains", args)
        return parseSubDomains(extractMcpContent(raw))
    }

    suspend fun extract(url: String): ExtractedContent {
        val args = buildJsonObject { put("url", url) }
        val raw = callMcp("extract", args)
        return parseExtractResult(extractMcpContent(raw), url)
    }

    // ---- Update check ----
    // Fetches update.json and compares versionCode against the running build.

    suspend fun checkUpdate(currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(System.getProperty("anysearch.update", "https://files.example/anysearch/update.json"))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val body = resp.body?.string() ?: return@withContext null
            val obj = json.parseToJsonElement(body).jsonObject
            val remoteCode = obj["versionCode"]?.jsonPrimitive?.intOrNull ?: return@withContext null
            if (remoteCode > currentVersionCode) {
                UpdateInfo(
                    remoteCode,
                    obj["versionName"]?.jsonPrimitive?.content ?: "",
                    obj["downloadUrl"]?.jsonPrimitive?.content ?: "",
                    obj["updateLog"]?.jsonPrimitive?.content ?: "",
                )
            } else null
        }
    }

    suspend fun getAnnouncement(): String? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(System.getProperty("anysearch.announcement", "https://files.example/anysearch/announcement.json"))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val body = resp.body?.string() ?: return@withContext null
            // Returns null when the content field is missing. Any other parse failure propagates
            // to the caller.
            json.parseToJsonElement(body).jsonObject["content"]?.jsonPrimitive?.content
        }
    }

    // ---- Translation via Tencent TranSmart ----

    suspend fun translate(text: String, source: String = "en", target: String = "zh"): String =
        withContext(Dispatchers.IO) {
            // Splits the text into pieces of at most 5000 characters, translates them one after
            // another, and joins the translated pieces with newlines.
            val chunks = chunkText(text, 5000)
            chunks.map { translateChunk(it, source, target) }.joinToString("\n")
        }

    /**
     * Packs whole lines into chunks while the running length plus a newline stays within maxChars.
     * For example, with limit 5000, lines of 3000 and 2500 characters need 5501, so the first line
     * is flushed as its own chunk. A single line longer than the limit is cut into fixed slices,
     * such as 12000 into 5000, 5000 and 2000. Empty input produces no chunks, so translate then
     * returns an empty string.
     */
    private fun chunkText(text: String, maxChars: Int): List<String> {
        val lines = text.split("\n")
        val chunks = mutableListOf<String>()
        val current = StringBuilder()
        for (line in lines) {
            // The pending chunk is flushed before an oversized line is sliced, which keeps the
            // chunks in the original text order.
            if (current.length + line.length + 1 > maxChars && current.isNotEmpty()) {
                chunks.add(current.toString())
                current.clear()
            }
            if (line.length > maxChars) {
                for (part in line.chunked(maxChars)) chunks.add(part)
            } else {
                if (current.isNotEmpty()) current.append("\n")
                current.append(line)
            }
        }
        if (current.isNotEmpty()) chunks.add(current.toString())
        return chunks
    }

    private suspend fun translateChunk(text: String, source: String, target: String): String =
        withContext(Dispatchers.IO) {
            val ts = System.currentTimeMillis()
            val payload = buildJsonObject {
                putJsonObject("header") {
                    put("fn", "auto_translation")
                    put("session", "")
                    put("client_key", "browser-chrome-130.0.0-Android-14-$ts")
                    put("user", "")
                }
                put("type", "plain")
                put("model_category", "normal")
                put("text_domain", "")
                putJsonObject("source") {
                    put("lang", source)
                    putJsonArray("text_list") { add(JsonPrimitive(text)) }
                }
                putJsonObject("target") { put("lang", target) }
            }

            val req = Request.Builder()
                .url(System.getProperty("anysearch.translate", "https://transmart.qq.com/api/imt"))
                .addHeader("Content-Type", "application/json")
                .post(payload.toString().toRequestBody(jsonMedia))
                .build()

            // A non-2xx status, a missing body or an empty auto_translation array all return the
            // input text untranslated. A malformed JSON body still throws.
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val body = resp.body?.string() ?: return@withContext text
                    val root = json.parseToJsonElement(body).jsonObject
                    val result = root["auto_translation"]?.jsonArray
                    if (result != null && result.isNotEmpty()) {
                        result.joinToString("") { it.jsonPrimitive.content }
                    } else text
                } else text
            }
        }

    // ---- MCP content parsing ----

    private fun parseSearchResults(content: String): List<SearchResult> {
        val results = mutableListOf<SearchResult>()
        // Each match starts at a header like "### 3. Title". The title runs to the end of that
        // line, and the body runs lazily up to the next newline followed by "###" or to the end of
        // input.
        val resultRe = Regex("""### \d+\.\s+(.+?)(?:\n|$)((?:.|\n)*?)(?=\n###|\Z)""", RegexOption.DOT_MATCHES_ALL)
        for (m in resultRe.findAll(content)) {
            val title = m.groupValues[1].trim()
            val body = m.groupValues[2].trim()
            val urlMatch = Regex("""\*\*URL\*\*:\s*(\S+)""").find(body)
                ?: Regex("""(https?://\S+)""").find(body)
            val url = urlMatch?.groupValues?.getOrNull(1)?.trim() ?: ""
            val dateMatch = Regex("""date:\s*(.+)""").find(body)
            val date = dateMatch?.groupValues?.getOrNull(1)?.trim() ?: ""
            // Only URL lines are removed here, so a date line stays inside the snippet text.
            val snippetLines = body.lines().filter { !it.contains("**URL**") && !it.startsWith("- **URL") }
            val snippet = snippetLines.joinToString(" ").trim()
            if (title.isNotEmpty()) {
                results.add(SearchResult(title, url, snippet, extractDomain(url), date))
            }
        }
        return results
    }

    private fun parseBatchResults(content: String, queries: List<String>): Map<String, List<SearchResult>> {
        // Per-query sections are split on `## Query <N>` headers with a lookahead so
        // each chunk keeps its own heading; `parseSearchResults` only reads `### N.`
        // sub-headers so the extra heading line is harmless. If that doesn't yield
        // enough sections, fall back to splitting on any `## ` heading.
        val byQuery = mutableMapOf<String, List<SearchResult>>()
        // Any non-blank text before the first "## Query" heading forms its own section at index 0.
        // That shifts the mapping, so the first query receives that text's results.
        val sections = Regex("(?=\n## Query \\d+)").split(content).filter { it.isNotBlank() }
        if (sections.size >= queries.size) {
            for ((i, q) in queries.withIndex()) {
                // When there are more sections than queries, the extra trailing sections are
                // ignored.
                byQuery[q] = if (i < sections.size) parseSearchResults(sections[i]) else emptyList()
            }
        } else {
            // Fallback: split on any `## ` heading. If that still yields too few chunks,
            // attach everything to the first query.
            val fallback = Regex("(?=\n## )").split(content).filter { it.isNotBlank() }
            if (fallback.size >= queries.size) {
                for ((i, q) in queries.withIndex()) {
                    byQuery[q] = if (i < fallback.size) parseSearchResults(fallback[i]) else emptyList()
                }
            } else {
                val all = parseSearchResults(content)
                // With too few sections, every parsed result goes to the first query, and the
                // remaining queries map to empty lists.
                for ((i, q) in queries.withIndex()) byQuery[q] = if (i == 0) all else emptyList()
            }
        }
        return byQuery
    }

    private fun parseSubDomains(content: String): List<VerticalDomain> {
        val domains = mutableListOf<VerticalDomain>()
        // Match "<Name> Domain" markers in the MCP output (e.g. "Health Domain" → "health").
        val re = Regex("""(\w+) Domain""")
        val seen = mutableSetOf<String>()
        for (m in re.findAll(content)) {
            val d = m.groupValues[1].lowercase()
            // Names are deduplicated after lowercasing and kept in first-seen order.
            if (seen.add(d)) {
                domains.add(VerticalDomain(d, VerticalDomain.chineseName(d), ""))
            }
        }
        // When no markers are found, the sixteen fixed keys below are returned in the order
        // listed.
        if (domains.isEmpty()) {
            // Fallback to a fixed list of domain keys.
            for (d in listOf(
                "security", "academic", "code", "finance", "legal",
                "health", "business", "social_media", "travel", "film", "gaming",
                "energy", "environment", "agriculture", "ip", "resource",
            )) {
                domains.add(VerticalDomain(d, VerticalDomain.chineseName(d), ""))
            }
        }
        return domains
    }

    private fun parseExtractResult(content: String, sourceUrl: String): ExtractedContent {
        // Takes the first line that starts with a single "#" and whitespace. A line like "## Sub"
        // does not match, because a space has to follow the first "#".
        val titleMatch = Regex("""^#\s+(.+)$""", RegexOption.MULTILINE).find(content)
        val title = titleMatch?.groupValues?.getOrNull(1)?.trim() ?: sourceUrl
        val sourceMatch = Regex("""\*\*Source\*\*:\s*(.+)""").find(content)
        val source = sourceMatch?.groupValues?.getOrNull(1)?.trim() ?: sourceUrl
        // Success depends only on whether the content is non-blank. An empty HTTP body passes
        // through extractMcpContent as an empty string and so reports failure.
        return ExtractedContent(title, source, content, content.isNotBlank())
    }

    /**
     * A relative or empty URL has no host and gives an empty string. A string that URI cannot
     * parse, for example one containing spaces, also gives an empty string.
     */
    private fun extractDomain(url: String): String {
        return try {
            URI(url).host ?: ""
        } catch (_: Exception) { "" }
    }
}
