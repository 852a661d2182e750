package com.jalberix.app.data

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetSocketAddress

/** AnySearchApi's parsing rules, through its public calls against answers given here. */
class AnySearchApiTest {
    /** Answers every request with this status and body; the request body is its argument. */
    private var answer: (String) -> Pair<Int, String> = { 404 to "" }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (status, body) = answer(ex.requestBody.readBytes().decodeToString())
            val bytes = body.encodeToByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
            ex.close()
        }
        start()
    }
    private val api: AnySearchApi

    init {
        val base = "http://127.0.0.1:${server.address.port}"
        for (name in listOf("endpoint", "update", "announcement", "translate")) {
            System.setProperty("anysearch.$name", "$base/$name")
        }
        api = AnySearchApi("")
    }

    @After fun stop() = server.stop(0)

    /** The MCP answer whose result.content holds the text in two parts. */
    private fun mcpText(text: String) {
        val json = buildJsonObject {
            put("jsonrpc", "2.0")
            put("result", buildJsonObject {
                putJsonArray("content") {
                    add(buildJsonObject { put("text", text.take(10)) })
                    add(buildJsonObject { put("text", text.drop(10)) })
                }
            })
        }
        answer = { 200 to json.toString() }
    }

    @Test fun searchResultsTakeTheUrlLabelOrTheFirstLinkAndTheDate() = runBlocking {
        mcpText(
            "### 1. First\n**URL**: https://a.example/x\ndate: 2025-01-02\nOne.\n" +
                "### 2. Second\nSee https://b.example/y here\n### 3. Third\nno link",
        )
        assertEquals(
            listOf(
                SearchResult("First", "https://a.example/x", "date: 2025-01-02 One.", "a.example", "2025-01-02"),
                SearchResult("Second", "https://b.example/y", "See https://b.example/y here", "b.example", ""),
                SearchResult("Third", "", "no link", "", ""),
            ),
            api.search("q"),
        )
        // A body that is not JSON reaches the parser as it is.
        answer = { 200 to "### 1. Raw\nhttps://c.example" }
        assertEquals(listOf("Raw"), api.search("q").map { it.title })
    }

    @Test fun batchSectionsArePairedWithQueriesByPositionWithFallbacks() = runBlocking {
        fun titles(map: Map<String, List<SearchResult>>) = map.mapValues { (_, list) -> list.map { it.title } }
        mcpText("## Query 1: a\n### 1. A\nhttps://a.example\n\n## Query 2: b\n### 1. B\nhttps://b.example")
        assertEquals(mapOf("a" to listOf("A"), "b" to listOf("B")), titles(api.batchSearch(listOf("a", "b"))))
        mcpText("## a\n### 1. A\nhttps://a.example\n## b\n### 1. B\nhttps://b.example")
        assertEquals(mapOf("a" to listOf("A"), "b" to listOf("B")), titles(api.batchSearch(listOf("a", "b"))))
        mcpText("### 1. A\nhttps://a.example\n### 2. B\nhttps://b.example")
        assertEquals(mapOf("a" to listOf("A", "B"), "b" to emptyList()), titles(api.batchSearch(listOf("a", "b"))))
    }

    @Test fun subDomainsAreTheDomainMarkersOnceEachElseTheFixedList() = runBlocking {
        mcpText("## Health Domain\nhealth Domain again\n## Social_media Domain")
        assertEquals(
            listOf(VerticalDomain("health", "健康", ""), VerticalDomain("social_media", "社交媒体", "")),
            api.getSubDomains(listOf("health")),
        )
        mcpText("nothing here")
        val fallback = api.getSubDomains(listOf("health"))
        assertEquals(16, fallback.size)
        assertEquals(VerticalDomain("security", "安全", ""), fallback.first())
    }

    @Test fun extractTakesTitleAndSourceElseTheUrl() = runBlocking {
        mcpText("intro\n# Title\n**Source**: site.example\nbody")
        assertEquals(
            ExtractedContent("Title", "site.example", "intro\n# Title\n**Source**: site.example\nbody", true),
            api.extract("https://u.example"),
        )
        mcpText("plain text only")
        assertEquals(
            ExtractedContent("https://u.example", "https://u.example", "plain text only", true),
            api.extract("https://u.example"),
        )
        answer = { 500 to "" }
        assertEquals("API error: 500", runCatching { api.extract("https://u.example") }.exceptionOrNull()?.message)
    }

    @Test fun updateIsReportedOnlyWhenStrictlyNewer() = runBlocking {
        answer = { 200 to """{"versionCode": 3, "versionName": "1.3", "downloadUrl": "https://d.example/a.apk"}""" }
        assertEquals(UpdateInfo(3, "1.3", "https://d.example/a.apk", ""), api.checkUpdate(2))
        assertNull(api.checkUpdate(3))
        answer = { 200 to """{"versionName": "1.3"}""" }
        assertNull(api.checkUpdate(1))
        answer = { 404 to "" }
        assertNull(api.checkUpdate(1))
        assertNull(api.getAnnouncement())
    }

    @Test fun translationGoesInChunksOfAtMost5000JoinedInOrder() = runBlocking {
        val chunks = mutableListOf<String>()
        answer = { body ->
            val text = Json.parseToJsonElement(body).jsonObject["source"]!!.jsonObject["text_list"]!!.jsonArray[0]
                .jsonPrimitive.content
            chunks += text
            200 to buildJsonObject {
                putJsonArray("auto_translation") { add(JsonPrimitive(text.uppercase())) }
            }.toString()
        }
        val text = "a".repeat(3000) + "\n" + "b".repeat(3000) + "\n" + "c".repeat(12000)
        val translated = api.translate(text)
        assertEquals(listOf(3000, 3000, 5000, 5000, 2000), chunks.map { it.length })
        assertEquals(
            listOf("A".repeat(3000), "B".repeat(3000), "C".repeat(5000), "C".repeat(5000), "C".repeat(2000)).joinToString("\n"),
            translated,
        )
        // A failing service leaves the chunk as it was.
        answer = { 500 to "" }
        assertEquals("short text", api.translate("short text"))
    }
}
