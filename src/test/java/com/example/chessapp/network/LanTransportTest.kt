/*
 * Runs two LanTransport instances against each other on loopback and checks connection states,
 * message delivery and how failures are reported. Incoming messages go from each transport's
 * callback into a blocking queue, so the test thread can wait for them with a timeout. State
 * changes are awaited on the connectionState flows. The joiner can only dial once hosting has
 * started, because the port comes from the host's manual-entry address.
 */
package com.example.chessapp.network

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanTransportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared by every transport in a test; SupervisorJob keeps a failing child coroutine from
     * cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Cancelling the scope stops coroutines the transports launched, so they do not outlive the
     * test.
     */
    @After
    fun tearDown() = scope.cancel()

    /**
     * StateFlow replays its current value, so a state already reached returns at once; otherwise
     * withTimeout fails the test after 10 s instead of hanging.
     */
    private fun awaitState(state: StateFlow<ConnectionState>, wanted: ConnectionState) {
        runBlocking { withTimeout(10_000) { state.first { it == wanted } } }
    }

    @Test
    fun hostAndJoinerExchangeLinesOnLoopbackUntilOneLeaves() {
        val host = LanTransport(app, scope)
        val joiner = LanTransport(app, scope)
        val atHost = LinkedBlockingQueue<GameMessage>()
        val atJoiner = LinkedBlockingQueue<GameMessage>()
        host.setOnMessageReceived { atHost.add(it) }
        joiner.setOnMessageReceived { atJoiner.add(it) }
        // No address exists before startHosting.
        assertNull(host.getHostAddressForManualEntry())

        host.startHosting()
        // Polls up to 100 times with 50 ms pauses (about 5 s); if no address appears, it stays
        // null and the `!!` below throws.
        val address = (1..100).firstNotNullOfOrNull {
            host.getHostAddressForManualEntry() ?: run { Thread.sleep(50); null }
        }
        joiner.startDiscoveryAndConnect("127.0.0.1:" + address!!.substringAfterLast(':'))
        awaitState(joiner.connectionState, ConnectionState.CONNECTED)
        awaitState(host.connectionState, ConnectionState.CONNECTED)

        val chat = GameMessage.ChatMsg("Привет\nвторая строка", null)
        joiner.send(chat)
        joiner.send(GameMessage.ResignMsg)
        host.send(GameMessage.DrawResponseMsg(true))
        // The joiner's two sends must arrive in order, and the chat text, with its newline and
        // non-ASCII letters, must arrive as one intact message.
        assertEquals(chat, atHost.poll(5, TimeUnit.SECONDS))
        assertEquals(GameMessage.ResignMsg, atHost.poll(5, TimeUnit.SECONDS))
        assertEquals(GameMessage.DrawResponseMsg(true), atJoiner.poll(5, TimeUnit.SECONDS))

        joiner.disconnect()
        // The joiner's own state is read without waiting, so disconnect must set it before
        // returning; the host learns of the drop asynchronously.
        assertEquals(ConnectionState.DISCONNECTED, joiner.connectionState.value)
        awaitState(host.connectionState, ConnectionState.DISCONNECTED)
        host.close()
    }

    @Test
    fun closedPortOrBadAddressFails() {
        val joiner = LanTransport(app, scope)
        // Port 1 is expected to refuse, and that failure arrives asynchronously.
        joiner.startDiscoveryAndConnect("127.0.0.1:1")
        awaitState(joiner.connectionState, ConnectionState.FAILED)
        assertNotNull(joiner.lastError)

        val typo = LanTransport(app, scope)
        typo.startDiscoveryAndConnect("127.0.0.1:port")
        // A non-numeric port is checked without waiting, so it must fail before
        // startDiscoveryAndConnect returns.
        assertEquals(ConnectionState.FAILED, typo.connectionState.value)
        assertNotNull(typo.lastError)
    }
}
