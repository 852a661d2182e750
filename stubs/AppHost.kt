// The app's start on this machine: MainActivity launched under Robolectric, its host here,
// against the stand-ins of StandIns.kt. With -Dquery=… it types that search and waits for the
// answer; then it prints what the screen shows.
package stubs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalberix.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StandIns.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            System.getProperty("query")?.let { query ->
                compose.onNode(hasSetTextAction()).performTextInput(query)
                compose.onNodeWithContentDescription("执行搜索").performClick()
                compose.waitUntil(20_000) {
                    compose.onAllNodes(hasText("搜索结果") or hasText("重试")).fetchSemanticsNodes().isNotEmpty()
                }
            }
            println(compose.onRoot().printToString())
        }
        server.stop(0)
    }
}
