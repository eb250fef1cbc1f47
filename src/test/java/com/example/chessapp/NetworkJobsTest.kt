package com.example.chessapp

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import androidx.compose.ui.geometry.Offset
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
import com.example.chessapp.network.LanTransport
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.viewmodel.GameViewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 7 and 8: a network game from the menu, over LAN against a second view model, and over Bluetooth. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class NetworkJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application

    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun nodes(text: String, exact: Boolean = true) =
        rule.onAllNodes(hasText(text, substring = !exact), useUnmergedTree = true).fetchSemanticsNodes()
    // While the user waits, time passes: the paused main looper runs its tasks and delays
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }
    private fun await(text: String) = until { nodes(text, exact = false).isNotEmpty() }
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())
    private fun tap(text: String, scroll: Boolean = false) = button(text).apply { if (scroll) performScrollTo() }.performClick()

    private fun openNearby() {
        tap(s(R.string.mode_online_title), scroll = true)
        tap(s(R.string.vsplayer_nearby))
        await(s(R.string.bt_permission_title))
    }

    // White's view: a1 bottom-left
    private fun squareCenter(sq: Int, w: Float, h: Float) = Offset((sq % 8 + 0.5f) * w / 8, (7 - sq / 8 + 0.5f) * h / 8)
    private fun tapSquare(sq: Int) = rule.onNodeWithTag("board").performTouchInput { click(squareCenter(sq, width.toFloat(), height.toFloat())) }
    private fun glyphAt(sq: Int): String? {
        val b = rule.onNodeWithTag("board").fetchSemanticsNode().boundsInRoot
        val p = squareCenter(sq, b.width, b.height) + b.topLeft
        return rule.onAllNodes(hasAnyAncestor(hasTestTag("board")) and hasText("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().firstOrNull { it.boundsInRoot.contains(p) }?.config?.get(SemanticsProperties.Text)?.first()?.text
    }

    @Test
    fun lanGameHostedByTheAppAgainstAJoinerOnLoopback() {
        openNearby()
        tap(s(R.string.permission_not_now))
        tap(s(R.string.lan_label))
        val join = button(s(R.string.join_game)).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        join.assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1:47474")
        join.assertIsEnabled()
        tap(s(R.string.start_host))
        val waiting = s(R.string.lan_waiting_address, "")
        await(waiting)
        val port = nodes(waiting, exact = false).single().config[SemanticsProperties.Text].first().text.substringAfterLast(':')

        // The other device: a second view model joining by the typed address
        val other = GameViewModel().apply { setPresenceTracker(PresenceTracker(app)) }
        other.startVsPlayerNetwork(LanTransport(app, CoroutineScope(SupervisorJob())), PieceColor.BLACK,
            TimeControl.BLITZ_5_0, iAmHost = false, joinAddress = "127.0.0.1:$port")
        val me = ProfileStore.get()
        await("${me.name} · ${s(R.string.friends_elo_value, me.elo)}")
        assertEquals(ProfileStore.userId(), FriendsStore.list().single().userId)

        tapSquare(12)
        tapSquare(28) // e2e4
        until { other.uiState.value.board.pieceAt(28) != null }
        other.onSquareClicked(52)
        other.onSquareClicked(36) // e7e5
        until { glyphAt(36) == "♟" }
        assertEquals(null, glyphAt(52))
        assertEquals("♙", glyphAt(28))

        other.sendChat("Хорошая партия", null)
        tap(s(R.string.chat_button), scroll = true)
        await("Хорошая партия")
        tap(s(R.string.chat_close))

        other.leaveGame()
        await(s(R.string.opponent_left_text))
        tap(s(R.string.back_to_menu_short))
        await(s(R.string.mode_online_title))
    }

    @Test
    fun bluetoothAsksForPermissionListsAScannedDeviceAndHosts() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        openNearby()
        tap(s(R.string.permission_not_now))
        await(s(R.string.need_permission_hint))
        button(s(R.string.start_host)).assertIsNotEnabled()
        button(s(R.string.join_game)).assertIsNotEnabled()

        tap(s(R.string.grant_access))
        await(s(R.string.bt_permission_title))
        shadowOf(app).grantPermissions(*AppPermissions.nearby)
        tap(s(R.string.permission_allow))
        await(s(R.string.searching_devices))

        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB").also { shadowOf(it).setName("Соперник") }
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        repeat(2) { scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0L)) }
        await("Соперник")
        assertEquals(1, nodes("Соперник").size)
        button(s(R.string.join_game)).assertIsNotEnabled()
        tap("Соперник")
        await("✓ Соперник")
        button(s(R.string.join_game)).assertIsEnabled()

        // The shadow adapter opens the RFCOMM server socket and accept() waits: CONNECTING, not FAILED
        tap(s(R.string.start_host))
        await(s(R.string.connecting_to_opponent))
    }
}
