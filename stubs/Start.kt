/*
 * Launcher: does the host's part and no more. Starts the stand-in server, then MainActivity under
 * Robolectric pointed at it, and prints what the screen shows. Run: see README.
 */
package stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import de.zenlavia.cabo.phone.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    private val server = StandIn().also { System.setProperty("cabo.server", it.url) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("Stand-in server at ${server.url}; the screen shows:")
        rule.onRoot().fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("  $it") }
        }
        server.stop()
    }
}
