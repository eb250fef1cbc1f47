/*
 * Drives the app's Compose UI under Robolectric through three nearby-play paths. The first is a
 * LAN game the app hosts against a second GameViewModel dialling it over loopback. The second
 * walks the Bluetooth permission, scan and host screens against a shadowed adapter. The third is a
 * LAN link that drops mid-game and must be redialled and resynced with a bare socket host. Every
 * wait goes through until, which steps the paused main looper so posted work and delays run, while
 * socket threads get wall-clock time. Squares are indices 0 to 63, with a1 = 0 and h8 = 63.
 */
package com.example.chessapp

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.sync.GameMoveEvent
import com.example.chessapp.viewmodel.GameViewModel
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A network game from the menu, over LAN against a second view model, and over Bluetooth. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class NetworkGameFlowTest {
    /**
     * Launches MainActivity afresh for each test, so every flow starts from the main menu.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The launched activity's application, handed to transports and PresenceTracker and shadowed
     * to grant Bluetooth permissions.
     */
    private val app get() = rule.activity.application

    /**
     * Resolves a string resource with its format arguments, so the assertions follow the app's own
     * text rather than copies of it.
     */
    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Searches the unmerged semantics tree, so each text node, such as a single board glyph, is
     * seen on its own. It returns a possibly empty list, which lets callers count matches instead
     * of failing on none.
     */
    private fun nodes(text: String, exact: Boolean = true) =
        rule.onAllNodes(hasText(text, substring = !exact), useUnmergedTree = true).fetchSemanticsNodes()
    // While the user waits, time passes: the paused main looper runs its tasks and delays
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) {
        // The sleep gives threads outside the looper, such as socket readers and the second view
        // model's transport, real time to work; idleFor alone only advances the shadowed clock.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // Checked after idling so it sees what the tasks just run have done; waitUntil fails the
        // test if it is still false after 20 seconds.
        condition()
    }
    /**
     * Matches by substring, so a format string given an empty argument can serve as a prefix for
     * text whose tail is not known in advance.
     */
    private fun await(text: String) = until { nodes(text, exact = false).isNotEmpty() }
    /**
     * Requiring a click action keeps a label that also appears as plain text from matching; onNode
     * still fails if two clickable nodes share the text.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())
    private fun tap(text: String, scroll: Boolean = false) = button(text).apply { if (scroll) performScrollTo() }.performClick()

    /**
     * Walks from the menu into nearby play, then waits for the Bluetooth permission prompt that
     * each test answers next.
     */
    private fun openNearby() {
        tap(s(R.string.mode_online_title), scroll = true)
        tap(s(R.string.vsplayer_nearby))
        await(s(R.string.bt_permission_title))
    }

    /** The board is shown from black's side. */
    private var flipped = false
    // White's view: a1 bottom-left; black's: h8 bottom-left
    private fun squareCenter(sq: Int, w: Float, h: Float) = (if (flipped) 63 - sq else sq)
        .let { Offset((it % 8 + 0.5f) * w / 8, (7 - it / 8 + 0.5f) * h / 8) }
    /**
     * Clicks in the board node's own pixel coordinates. For example, square 12 (e2) on an
     * unflipped board lands at 4.5 eighths across and 6.5 eighths down.
     */
    private fun tapSquare(sq: Int) = rule.onNodeWithTag("board").performTouchInput { click(squareCenter(sq, width.toFloat(), height.toFloat())) }
    /**
     * Adds the board's top-left to reach root coordinates. It then takes the first text node under
     * the board whose center lies inside a box one square wide around that point. It returns null
     * for an empty square.
     */
    private fun glyphAt(sq: Int): String? {
        val b = rule.onNodeWithTag("board").fetchSemanticsNode().boundsInRoot
        val p = squareCenter(sq, b.width, b.height) + b.topLeft
        return rule.onAllNodes(hasAnyAncestor(hasTestTag("board")) and hasText("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().firstOrNull { Rect(p, b.width / 16).contains(it.boundsInRoot.center) }?.config?.get(SemanticsProperties.Text)?.first()?.text
    }

    @Test
    fun lanGameHostedByTheAppAgainstAJoinerOnLoopback() {
        openNearby()
        // Declining the prompt still leads on to choosing the link; LAN play goes ahead without
        // the Bluetooth permission.
        tap(s(R.string.permission_not_now))
        tap(s(R.string.lan_label))
        // Join stays disabled until an address is typed, and three spaces do not count as one.
        val join = button(s(R.string.join_game)).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        join.assertIsNotEnabled()
        // Replacement clears the spaces typed before, leaving a full host:port address, which
        // enables Join.
        rule.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1:47474")
        join.assertIsEnabled()
        // The app hosts instead; the typed address only served to exercise the button.
        tap(s(R.string.start_host))
        // With an empty argument the waiting text reduces to its fixed prefix, which await and
        // nodes then match as a substring.
        val waiting = s(R.string.lan_waiting_address, "")
        await(waiting)
        // The shown address ends in ":port", so the text after the last colon is the port the host
        // bound.
        val port = nodes(waiting, exact = false).single().config[SemanticsProperties.Text].first().text.substringAfterLast(':')

        // The other device: a second view model joining by the typed address
        val other = GameViewModel().apply { setPresenceTracker(PresenceTracker(app)) }
        // The joiner plays black under blitz 5+0 and dials the port read off the screen, in its
        // own scope with a SupervisorJob.
        other.startVsPlayerNetwork(LanTransport(app, CoroutineScope(SupervisorJob())), PieceColor.BLACK,
            TimeControl.BLITZ_5_0, iAmHost = false, joinAddress = "127.0.0.1:$port")
        // The joiner runs in this process against the same profile store. So the opponent card
        // shows the local profile's name and Elo, and the exchange leaves exactly one friend,
        // whose userId is the local one.
        val me = ProfileStore.get()
        await("${me.name} · ${s(R.string.friends_elo_value, me.elo)}")
        assertEquals(ProfileStore.userId(), FriendsStore.list().single().userId)

        // The host plays white on an unflipped board: 12 is e2 and 28 is e4.
        tapSquare(12)
        tapSquare(28) // e2e4
        // Waits until the move has reached the joiner's board before the joiner replies.
        until { other.uiState.value.board.pieceAt(28) != null }
        // The joiner moves from 52 to 36 through its view model, not through the screen.
        other.onSquareClicked(52)
        other.onSquareClicked(36) // e7e5
        // The black pawn appearing on e5 on the host's screen shows the reply arrived; e7 must
        // then be empty and e4 still hold the white pawn.
        until { glyphAt(36) == "♟" }
        assertEquals(null, glyphAt(52))
        assertEquals("♙", glyphAt(28))

        // A text-only chat, with no image, sent by the joiner must show in the host's chat panel.
        other.sendChat("Хорошая партия", null)
        tap(s(R.string.chat_button), scroll = true)
        await("Хорошая партия")
        tap(s(R.string.chat_close))

        // The joiner leaving ends the game on the host, whose short back button returns to the
        // menu.
        other.leaveGame()
        await(s(R.string.opponent_left_text))
        tap(s(R.string.back_to_menu_short))
        await(s(R.string.mode_online_title))
    }

    @Test
    fun bluetoothAsksForPermissionListsAScannedDeviceAndHosts() {
        // The shadow adapter is enabled before the screen opens, so at first only the permission
        // is withheld.
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        openNearby()
        // Declining leaves a hint, and without the permission both Start host and Join stay
        // disabled.
        tap(s(R.string.permission_not_now))
        await(s(R.string.need_permission_hint))
        button(s(R.string.start_host)).assertIsNotEnabled()
        button(s(R.string.join_game)).assertIsNotEnabled()

        // Grant access brings the prompt back. The permissions are granted in the shadow before
        // Allow is tapped, so the request succeeds and scanning starts.
        tap(s(R.string.grant_access))
        await(s(R.string.bt_permission_title))
        shadowOf(app).grantPermissions(*AppPermissions.nearby)
        tap(s(R.string.permission_allow))
        await(s(R.string.searching_devices))

        // A named remote device, delivered twice through the single registered scan callback.
        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB").also { shadowOf(it).setName("Соперник") }
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        repeat(2) { scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0L)) }
        await("Соперник")
        // The duplicate result must still give a single row.
        assertEquals(1, nodes("Соперник").size)
        // Join needs a selected device; tapping the row marks it with a check and enables Join.
        button(s(R.string.join_game)).assertIsNotEnabled()
        tap("Соперник")
        await("✓ Соперник")
        button(s(R.string.join_game)).assertIsEnabled()

        // The shadow adapter opens the RFCOMM server socket and accept() waits: CONNECTING, not FAILED
        tap(s(R.string.start_host))
        await(s(R.string.connecting_to_opponent))
    }

    @Test
    fun aDroppedLanLinkIsDialledAgainAndTheMovesMeanwhileAreMerged() {
        // The other device is a bare LAN host: it reads the app's messages into inbox
        val server = ServerSocket(0).apply { soTimeout = 10 }
        // Filled by the reader thread, one parsed message per received line.
        val inbox = LinkedBlockingQueue<GameMessage>()
        // Polls with the 10 ms socket timeout inside until, so the app's main looper keeps running
        // while it dials; runCatching turns each timeout into null. The reader thread then runs
        // until the socket closes, with its exception swallowed.
        fun accept(): Socket {
            var sock: Socket? = null
            until { sock = runCatching { server.accept() }.getOrNull(); sock != null }
            thread { runCatching { sock!!.getInputStream().bufferedReader().forEachLine { inbox.add(GameMessage.fromJson(it)) } } }
            return sock!!
        }
        // One JSON object per line, matching how the app frames its messages.
        fun Socket.send(msg: GameMessage) = getOutputStream().write((msg.toJson() + "\n").toByteArray())
        // Takes messages off the inbox, dropping any of other types, until one of the wanted type
        // arrives. An empty poll gives null, which isInstance rejects.
        fun <T : GameMessage> receive(type: Class<T>): T {
            var msg: GameMessage? = null
            until { msg = inbox.poll(); type.isInstance(msg) }
            return type.cast(msg)
        }

        openNearby()
        tap(s(R.string.permission_not_now))
        tap(s(R.string.lan_label))
        // The app joins the bare host at the ephemeral port it bound.
        rule.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1:${server.localPort}")
        tap(s(R.string.join_game))
        var link = accept()
        // The host moves first as white: number 1, from 12 to 28, with null as the preceding move
        // id.
        link.send(GameMessage.MoveMsg(GameMoveEvent.create("g", "host", 1, 12, 28, null, null))) // e2e4
        // The app plays black, so squares must be mirrored from here on.
        flipped = true
        await(s(R.string.your_turn))
        tapSquare(52)
        tapSquare(36) // e7e5
        // The app's reply as sent on the wire; its moveId anchors the resync.
        val e5 = receive(GameMessage.MoveMsg::class.java).event

        link.close() // no LeaveMsg
        // A closed socket without a leave message counts as a dropped link: the app shows the
        // notice and dials the same address again.
        await(s(R.string.reconnecting_notice))
        link = accept()
        // On reconnecting, the app asks for the moves after the last one it holds, its own e7e5.
        assertEquals(e5.moveId, receive(GameMessage.MoveSyncRequestMsg::class.java).lastMoveId)
        // The host answers with the move it made meanwhile: number 3, from g1 (6) to f3 (21),
        // chained after e5.
        link.send(GameMessage.MoveSyncResponseMsg("g", listOf(GameMoveEvent.create("g", "host", 3, 6, 21, null, e5.moveId))))
        await(s(R.string.your_turn))
        // The merged knight on f3, with black to move again, shows the sync was applied; the
        // notice must then be gone.
        assertEquals("♘", glyphAt(21))
        assertEquals(0, nodes(s(R.string.reconnecting_notice)).size)
        link.close()
        server.close()
    }
}
