/*
 * Drives GameViewModel the way a user would, through square clicks and action calls, with the
 * persisted stores initialised before each test. The first test plays against the AI and checks
 * the rating and save handling on resignation. The second connects two view models over loopback
 * LanTransport links and plays through a dropped link, a draw, a rematch, a resignation and
 * leaving. AI replies and network messages arrive on other threads and through main-looper posts,
 * so each step waits with waitFor.
 */
package com.example.chessapp.viewmodel

import android.os.Looper
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.LanTransport
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.stats.Stats
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun stores() {
        ProfileStore.init(context)
        FriendsStore.init(context)
        GameSaveStore.init(context)
        Stats.init(context)
    }

    /**
     * Each pass advances the Robolectric main looper by 10 ms so posted work runs, and sleeps 10
     * real ms so background threads progress; after 20 s, check throws an IllegalStateException
     * naming the step.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Squares are indexed rank*8+file from a1=0, so e2=1*8+4=12, e4=3*8+4=28, e7=52, e5=36, g1=6
     * and f3=2*8+5=21.
     */
    private fun GameViewModel.move(from: Int, to: Int) {
        onSquareClicked(from)
        onSquareClicked(to)
    }

    @Test
    fun aVsAiResultUpdatesEloAndClearsTheSave() {
        val vm = GameViewModel()
        vm.startVsAi(AiDifficulty.EASY, PieceColor.WHITE, TimeControl.RAPID_10_0)
        // Selecting a black pawn while playing White makes no move, so lastMove stays null.
        vm.move(52, 36) // black's pawn: not the user's piece
        assertEquals(null, vm.uiState.value.lastMove)
        vm.move(12, 28) // e2e4; the reply comes from Dispatchers.Default
        // The reply is complete once it is White's turn again and the AI is no longer thinking.
        waitFor("AI reply") { vm.uiState.value.board.sideToMove == PieceColor.WHITE && !vm.uiState.value.aiThinking }
        // After a move, the game counts as unfinished and a save exists.
        assertTrue(vm.uiState.value.hasUnfinishedGame && GameSaveStore.load() != null)
        val elo = ProfileStore.get().elo
        vm.resign()
        assertEquals(PieceColor.BLACK, vm.uiState.value.winner)
        // Losing by resignation must lower the stored rating.
        assertTrue(ProfileStore.get().elo < elo)
        assertFalse(vm.uiState.value.hasUnfinishedGame)
        assertEquals(null, GameSaveStore.load())
    }

    @Test
    fun networkGameOverLoopback() {
        val host = GameViewModel().apply { setPresenceTracker(PresenceTracker(context)) }
        // Both view models share the process-wide stores, so each side's profile is the same user.
        val joiner = GameViewModel().apply { setPresenceTracker(PresenceTracker(context)) }
        // Without a dispatcher in the scope, launched coroutines run on Dispatchers.Default.
        val hostLink = LanTransport(context, CoroutineScope(SupervisorJob()))
        val joinLink = LanTransport(context, CoroutineScope(SupervisorJob()))
        // Called only after the host has started, because it waits for the host's address and
        // dials its port on loopback.
        fun address(): String {
            waitFor("host address") { hostLink.getHostAddressForManualEntry() != null }
            return "127.0.0.1:" + hostLink.getHostAddressForManualEntry()!!.substringAfterLast(':')
        }
        host.startVsPlayerNetwork(hostLink, PieceColor.WHITE, TimeControl.NO_LIMIT, iAmHost = true)
        joiner.startVsPlayerNetwork(joinLink, PieceColor.BLACK, TimeControl.NO_LIMIT, iAmHost = false, joinAddress = address())
        waitFor("profiles") { host.uiState.value.opponentProfile != null && joiner.uiState.value.opponentProfile != null }
        // Because both sides share one ProfileStore, the friend recorded from the opponent's
        // profile is this user itself.
        assertEquals(ProfileStore.userId(), FriendsStore.list().single().userId)

        host.move(12, 28) // e2e4
        waitFor("e2e4 on the joiner") { joiner.uiState.value.board.pieceAt(28) != null }
        // After the first move, both sides must agree on the game id.
        assertEquals(host.gameId, joiner.gameId)
        joiner.move(52, 36) // e7e5
        waitFor("e7e5 on the host") { host.uiState.value.board.pieceAt(36) != null }

        // The joiner's link drops: the host listens again, the joiner dials again, and the host's Ng1-f3
        // made meanwhile comes back by MoveSyncRequestMsg
        joinLink.disconnect()
        waitFor("host sees the drop") { host.uiState.value.opponentDisconnected }
        // Played while the joiner is disconnected, so it can only reach the joiner after the
        // reconnect.
        host.move(6, 21)
        waitFor("Nf3 re-sent") { joiner.uiState.value.board.pieceAt(21)?.type == PieceType.KNIGHT }
        waitFor("host reconnected") { host.uiState.value.connectionState == ConnectionState.CONNECTED }

        joiner.offerDraw()
        waitFor("draw offer") { host.uiState.value.drawOfferReceived }
        host.respondDraw(true)
        waitFor("draw on the joiner") { joiner.uiState.value.status == GameStatus.DRAW_AGREEMENT }
        assertEquals(GameStatus.DRAW_AGREEMENT, host.uiState.value.status)

        host.playAgain()
        waitFor("rematch offer") { joiner.uiState.value.rematchOfferReceived }
        joiner.respondRematch(true)
        // The rematch swaps colours, so the host, White before, is now Black.
        waitFor("rematch") { host.uiState.value.myColor == PieceColor.BLACK }
        joiner.resign()
        waitFor("resignation") { host.uiState.value.status == GameStatus.RESIGNED }
        // The joiner, now White, resigned, so both sides must report Black as the winner.
        assertEquals(PieceColor.BLACK, host.uiState.value.winner)
        assertEquals(PieceColor.BLACK, joiner.uiState.value.winner)

        joiner.leaveGame()
        // Leaving must reach the other side as opponentLeft before the host leaves too.
        waitFor("opponent left") { host.uiState.value.opponentLeft }
        host.leaveGame()
    }
}
