package com.jalberix.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandIns
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** Each job of the app, launched as MainActivity against the stand-ins and used as a person would. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val temp = TemporaryFolder()
    private lateinit var server: HttpServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(files: File = File("stubs/files"), endpoint: String? = null) {
        server = StandIns.start(files)
        endpoint?.let { System.setProperty("anysearch.endpoint", it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun stop() {
        scenario.close()
        server.stop(0)
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shows(text) }
    private fun field() = compose.onNode(hasSetTextAction())
    private fun tapIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun search(query: String) {
        field().performTextInput(query)
        tapIcon("执行搜索")
    }
    private fun open(title: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))
        tap(title)
    }
    private fun waitForToast(prefix: String) =
        compose.waitUntil(10_000) {
            // A toast changes no composition, so the main looper is run here.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true
        }

    @Test fun searchShowsResultsGroupedUnderTheQuery() {
        launch()
        search("coroutine")
        waitFor("Kotlin coroutines basics")
        compose.onNodeWithText("coroutine").assertIsDisplayed()
        compose.onNodeWithText("Python asyncio overview", substring = true).assertIsDisplayed()
        compose.onNodeWithText("docs.example · 2025-03-02", substring = true).assertIsDisplayed()
    }

    @Test fun emptyFieldSearchesNothing() {
        launch()
        field().performTextInput("   ")
        tapIcon("执行搜索")
        compose.waitForIdle()
        assertTrue(shows("搜索关键词"))
        assertTrue(!shows("搜索结果"))
    }

    @Test fun failingServerShowsTheErrorScreenAToastAndTheFallbackVerticals() {
        launch(endpoint = "http://127.0.0.1:1/mcp")
        search("coroutine")
        waitFor("重试")
        val message = ShadowToast.getTextOfLatestToast()
        compose.onNodeWithText(message).assertIsDisplayed()
        tap("重试")
        waitFor("重试")
        tap("返回")
        waitFor("搜索关键词")
        tapIcon("垂直领域")
        waitFor("安全")
    }

    @Test fun chosenVerticalGoesToTheNextSearch() {
        launch()
        tapIcon("垂直领域")
        waitFor("选择垂直领域")
        waitFor("金融")
        assertTrue(!shows("安全"))
        tap("学术")
        waitFor("垂直领域：学术")
        search("coroutine 人工智能")
        waitFor("机器学习入门笔记")
        assertTrue(!shows("Kotlin coroutines basics"))
    }

    @Test fun severalLinesAreABatchSearchWithOneGroupPerLine() {
        launch()
        field().performTextInput("asyncio\n指数基金")
        field().performImeAction()
        waitFor("指数基金投资指南")
        compose.onNodeWithText("asyncio").assertIsDisplayed()
        compose.onNodeWithText("指数基金").assertIsDisplayed()
        assertTrue(shows("Python asyncio overview"))
    }

    @Test fun historyKeepsEachSearchNewestFirstAndRefillsTheField() {
        launch()
        for (query in listOf("asyncio", "coroutine", "asyncio")) {
            search(query)
            waitFor("搜索结果")
            tapIcon("返回")
            waitFor("搜索关键词")
            tapIcon("清除")
        }
        val asyncio = compose.onNodeWithText("asyncio").fetchSemanticsNode().boundsInRoot.top
        val coroutine = compose.onNodeWithText("coroutine").fetchSemanticsNode().boundsInRoot.top
        assertTrue(asyncio < coroutine)
        tap("coroutine")
        val node = field().fetchSemanticsNode()
        assertEquals("coroutine", node.config[SemanticsProperties.EditableText].text)
        assertEquals(TextRange(9), node.config.getOrNull(SemanticsProperties.TextSelectionRange))
    }

    @Test fun readingACleanedPageAndComingBackToTheOpenedResult() {
        launch()
        search("人工智能 指数 coroutine asyncio")
        waitFor("搜索结果")
        open("指数基金投资指南")
        waitFor("比较跟踪误差")
        assertTrue(shows("https://money.example/guide/index-funds"))
        tapIcon("返回")
        waitFor("指数基金投资指南")
        compose.onNodeWithText("指数基金投资指南").assertIsDisplayed()
        open("人工智能")
        waitFor("机器学习、自然语言处理")
        assertTrue(!shows("维基百科，自由的百科全书") && !shows("[编辑]") && !shows("此条目"))
        tapIcon("返回")
        waitFor("搜索结果")
        tapIcon("返回")
        waitFor("搜索关键词")
    }

    @Test fun englishPagesAreTranslatedAndAFailedTranslationKeepsTheText() {
        launch()
        search("coroutine")
        waitFor("Kotlin coroutines basics")
        tap("Kotlin coroutines basics")
        waitFor("协程 基础")
        System.setProperty("anysearch.translate", "http://127.0.0.1:1/translate")
        tap("翻译")
        waitForToast("翻译失败: ")
        assertTrue(shows("协程 基础"))
    }

    @Test fun goingBackWhileTranslatingKeepsTheResults() {
        launch()
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        val answered = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slow.createContext("/translate") { ex ->
            asked.countDown()
            release.await()
            val bytes = """{"auto_translation": ["迟到的译文"]}""".encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
            answered.countDown()
        }
        slow.start()
        System.setProperty("anysearch.translate", "http://127.0.0.1:${slow.address.port}/translate")
        search("coroutine")
        waitFor("Kotlin coroutines basics")
        tap("Kotlin coroutines basics")
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); asked.count == 0L }
        tapIcon("返回")
        waitFor("搜索结果")
        release.countDown()
        answered.await()
        // The late translation has a moment to land on the screen; it must not.
        runCatching { compose.waitUntil(2_000) { shows("迟到的译文") } }
        slow.stop(0)
        assertTrue(shows("搜索结果") && !shows("迟到的译文"))
    }

    @Test fun aboutScreenAndBack() {
        launch()
        tapIcon("关于")
        waitFor("版本 1.0.0")
        assertTrue(shows("示例作者") && shows("developer@mail.example"))
        tapIcon("返回")
        waitFor("搜索关键词")
    }

    @Test fun newerUpdateIsOfferedAndDownloadedForTheInstaller() {
        launch()
        tapIcon("关于")
        open("检查更新")
        waitFor("发现新版本 1.1.0")
        tap("稍后")
        compose.waitUntil(10_000) { !shows("发现新版本") }
        open("检查更新")
        waitFor("下载更新")
        tap("下载更新")
        val app = ApplicationProvider.getApplicationContext<Application>()
        var intent: Intent? = null
        compose.waitUntil(10_000) { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("com.jalberix.app.fileprovider", intent!!.data!!.authority)
        val expected = File("stubs/files/anysearch-update.apk").readText()
        assertEquals(expected, app.contentResolver.openInputStream(intent!!.data!!)!!.reader().readText())
        assertEquals(expected, File(app.cacheDir, "updates/update.apk").readText())
    }

    @Test fun noticesWhenUpToDateWithoutAnnouncementOrWhenTheCheckFails() {
        val files = temp.newFolder()
        File(files, "update.json").writeText("""{"versionCode": 1, "versionName": "1.0.0"}""")
        launch(files)
        tapIcon("关于")
        open("检查更新")
        waitForToast("当前已是最新版本")
        open("公告")
        waitForToast("暂无公告")
        File(files, "update.json").writeText("not json")
        open("检查更新")
        waitForToast("检查更新失败: ")
    }

    @Test fun announcementAndLegalTextsOpenInDialogs() {
        launch()
        tapIcon("关于")
        open("公告")
        waitFor("维护通知")
        tap("知道了")
        compose.waitUntil(10_000) { !shows("维护通知") }
        for ((item, text) in listOf("开源声明" to "Apache License 2.0", "用户协议" to "搜索词", "隐私政策" to "内存")) {
            open(item)
            waitFor(text)
            tap("知道了")
            compose.waitUntil(10_000) { !shows(text) }
        }
    }
}
