/*
 * Hosts the phone client: builds the game client, card art, haptics, sounds and updater, then
 * renders their state flows as one Compose tree. Each new game state first feeds PhoneState's move
 * tracker during composition, then drives effects for cleanup, sounds, haptics and the delayed
 * result sheet. The lobby shows until a join succeeds, and sheets and the cabo confirmation are
 * drawn over either screen.
 */
package de.zenlavia.cabo.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import de.zenlavia.cabo.core.CardArt
import de.zenlavia.cabo.core.GameClient
import de.zenlavia.cabo.core.Sounds
import de.zenlavia.cabo.core.Updater
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Mirrors the cases in which PhoneState.onBack returns true, so the handler is off otherwise and
 * back falls through to the system.
 */
@Composable
private fun onBackWouldConsume(st: PhoneState) = st.confirmCabo || st.armed != null || st.sheet == Sheet.RULES || st.sheet == Sheet.LOG

class MainActivity : ComponentActivity() {
    lateinit var updater: Updater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lays content under the system bars; the safe drawing padding on the root box keeps it
        // clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // One server base is shared by the client, card art and updater.
        val server = System.getProperty("cabo.server") ?: "https://cabo.example"
        val client = GameClient(this, server)
        val art = CardArt(server)
        val haptics = Haptics(this)
        val sounds = Sounds(this, false)
        updater = Updater(this, server, "phone", lifecycleScope)
        lifecycleScope.launch { art.loadAll() }
        lifecycleScope.launch { updater.look() }

        setContent {
            val scope = rememberCoroutineScope()
            val state = remember { PhoneState(client, lifecycleScope, haptics) }

            val game by client.state.collectAsState()
            val revealed by client.revealed.collectAsState()
            val keepArmed by client.keepArmed.collectAsState()
            val powerArmed by client.powerArmed.collectAsState()
            val connected by client.connected.collectAsState()
            val images by art.images.collectAsState()

            // Runs during composition once per new game value, so moves are updated before the
            // frame draws, ahead of the effects below.
            remember(game) { state.track(game) }

            LaunchedEffect(game) {
                state.refresh(game)
                game?.let { sounds.follow(it) }
            }

            // Keyed on turn and phase, so each phase change during this player's turn knocks
            // again.
            LaunchedEffect(game?.myTurn, game?.phase) {
                val g = game ?: return@LaunchedEffect
                if (g.myTurn && !g.over && !g.waiting && g.phase != "") haptics.yourTurn()
            }

            // The result waits until no card is in flight, then 1100 ms more; a key change during
            // the delay cancels it.
            val landed = state.legs.isEmpty()
            LaunchedEffect(game?.over, landed) {
                if (game?.over == true && landed) { delay(1100); state.showResult() }
            }

            // Keyed by the revealed indices, so a changed set vibrates once; an empty map stays
            // silent.
            LaunchedEffect(revealed.keys.toList()) {
                if (revealed.isNotEmpty()) haptics.reveal()
            }

            LaunchedEffect(Unit) {
                // A saved room is only restored when it has exactly four characters.
                client.savedRoom?.takeIf { it.length == 4 }?.let { state.code = it }
                state.onJoin { code, rules ->
                    if (state.joining) return@onJoin
                    state.joining = true
                    state.joinError = null
                    scope.launch {
                        runCatching { client.join(scope, code, "", rules) }
                            .onSuccess { state.enterGame() }
                            .onFailure { state.joinError = it.message ?: "Beitreten fehlgeschlagen" }
                        state.joining = false
                    }
                }
            }

            BackHandler(enabled = onBackWouldConsume(state)) { state.onBack() }

            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0xFF2A474D), Color(0xFF1D3543), Color(0xFF141F31))))
                    .safeDrawingPadding(),
            ) {
                val g = game
                // The lobby stays until enterGame runs, even if a state has already arrived.
                if (state.inGame && g != null) {
                    TableScreen(
                        g, images, state, revealed,
                        keepArmed, powerArmed, connected, sounds,
                    )
                } else {
                    LobbyScreen(state, updater)
                }

                // Drawn after the screen so sheets and the confirmation stack above it; RESULT
                // with no game shows nothing.
                when (state.sheet) {
                    Sheet.RULES -> RulesSheet({ state.sheet = Sheet.NONE })
                    Sheet.LOG -> LogSheet(g?.log ?: emptyList(), { state.sheet = Sheet.NONE })
                    Sheet.RESULT -> g?.let { ResultSheet(it, { state.ready() }) }
                    Sheet.NONE -> Unit
                }
                if (state.confirmCabo) {
                    CaboConfirm({ state.cabo() }, { state.confirmCabo = false })
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checks for updates again each time the activity returns to the foreground.
        updater.refresh()
    }
}
