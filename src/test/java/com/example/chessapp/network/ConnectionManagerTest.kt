/*
 * Tests how ConnectionManager chooses a transport, using fakes that reach a fixed state as soon as
 * they start and drop when the test writes their state. The manager runs in runBlocking's
 * single-threaded scope, so settle yields repeatedly to let its coroutines react before each
 * check. In auto mode LAN is tried before Bluetooth, even though Bluetooth is first in the list,
 * and a drop fails over to the other transport. An explicit switch to LAN stays on LAN through
 * failure, and when none connects each is tried once.
 */
package com.example.chessapp.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectionManagerTest {

    /** Reaches [reaches] at once when started; the test drops it by setting [state]. */
    private class FakeTransport(
        override val type: TransportType,
        val reaches: ConnectionState = ConnectionState.CONNECTED,
    ) : ConnectionTransport {
        val state = MutableStateFlow(ConnectionState.DISCONNECTED)
        override val connectionState: StateFlow<ConnectionState> = state
        /**
         * Counts every start, hosting included, so the tests can assert how often each transport
         * was tried.
         */
        var starts = 0
        override fun setOnMessageReceived(callback: (GameMessage) -> Unit) {}
        override fun startHosting() = startDiscoveryAndConnect(null)
        override fun startDiscoveryAndConnect(targetId: String?) {
            starts++
            state.value = reaches
        }
        override fun send(message: GameMessage) {}
        override fun disconnect() {
            state.value = ConnectionState.DISCONNECTED
        }
    }

    /**
     * Ten yields are enough for the manager's collectors on this one thread to observe a state
     * change and act on it.
     */
    private suspend fun settle() = repeat(10) { yield() }

    @Test
    fun autoFailsOverWhenTheLinkDropsAndSwitchToLanKeepsToLan() = runBlocking<Unit> {
        val lan = FakeTransport(TransportType.LAN)
        val bt = FakeTransport(TransportType.BLUETOOTH)
        val manager = ConnectionManager(this, listOf(bt, lan))

        manager.connect("peer")
        settle()
        // LAN wins even though Bluetooth comes first in the list.
        assertEquals(TransportType.LAN, manager.activeTransport.value)
        assertEquals(ConnectionState.CONNECTED, manager.connectionState.value)

        lan.state.value = ConnectionState.DISCONNECTED
        settle()
        // The LAN drop makes auto mode start Bluetooth, which connects at once.
        assertEquals(TransportType.BLUETOOTH, manager.activeTransport.value)
        assertEquals(ConnectionState.CONNECTED, manager.connectionState.value)

        manager.switchTo(TransportPreference.LAN)
        settle()
        assertEquals(TransportType.LAN, manager.activeTransport.value)
        lan.state.value = ConnectionState.FAILED
        settle()
        assertEquals(TransportType.LAN, manager.activeTransport.value)
        assertEquals(ConnectionState.FAILED, manager.connectionState.value)
        // Bluetooth was started only by the failover. LAN was started once at first and once by
        // the switch, and its failure under the LAN preference started nothing else.
        assertEquals(1, bt.starts)
        assertEquals(2, lan.starts)
        manager.disconnect()
    }

    @Test
    fun autoTriesEachTransportOnceWhenNoneConnects() = runBlocking<Unit> {
        val lan = FakeTransport(TransportType.LAN, ConnectionState.FAILED)
        val bt = FakeTransport(TransportType.BLUETOOTH, ConnectionState.FAILED)
        val manager = ConnectionManager(this, listOf(bt, lan))

        manager.connect("peer")
        settle()
        // Both fakes fail, and neither is retried: the manager settles on FAILED after one start
        // each.
        assertEquals(ConnectionState.FAILED, manager.connectionState.value)
        assertEquals(1, lan.starts)
        assertEquals(1, bt.starts)
        manager.disconnect()
    }
}
