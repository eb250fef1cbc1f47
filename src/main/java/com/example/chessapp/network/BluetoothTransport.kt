/*
 * Carries game messages over a Bluetooth RFCOMM link, either by hosting a server socket and
 * waiting for one client or by connecting to a given device address. Hosting and connecting both
 * run on IO coroutines, with a 30 s limit per attempt, and publish CONNECTING, then CONNECTED or
 * FAILED, through connectionState. Once connected, a reader coroutine turns each incoming text
 * line into a GameMessage for the callback. A single writer coroutine drains the outbox, so send
 * can be called at any time. Set the callback before connecting, because lines read while it is
 * null are dropped.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BluetoothTransport(
    private val scope: CoroutineScope
) : ConnectionTransport {

    override val type: TransportType = TransportType.BLUETOOTH
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState

    /**
     * Null on devices without Bluetooth, in which case both start methods report FAILED at once.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null
    /**
     * Kept as a field so disconnect can close a pending listen; the transport itself is also
     * handed to AcceptRfcommClient.
     */
    internal var serverSocket: BluetoothServerSocket? = null
    /**
     * Unbounded, so send never blocks and messages sent before a connection wait here until the
     * writer starts.
     */
    private val outbox = Channel<GameMessage>(Channel.UNLIMITED)
    private var onMessage: ((GameMessage) -> Unit)? = null
    /**
     * Ensures one writer per instance. It is never reset, so after a reconnect the first writer
     * keeps running and writes to whichever output is current.
     */
    private var writerStarted = false

    override fun setOnMessageReceived(callback: (GameMessage) -> Unit) {
        onMessage = callback
    }

    override fun startHosting() {
        val a = adapter ?: run {
            _connectionState.value = ConnectionState.FAILED
            return
        }
        if (!a.isEnabled) {
            _connectionState.value = ConnectionState.FAILED
            return
        }
        _connectionState.value = ConnectionState.CONNECTING
        scope.launch(Dispatchers.IO) {
            try {
                serverSocket = a.listenUsingRfcommWithServiceRecord(SERVICE_NAME, APP_UUID)
                // Null means either the 30 000 ms limit passed or the block itself yielded null;
                // both end in FAILED.
                val sock = withTimeoutOrNull(
                    CONNECT_TIMEOUT_MS,
                    AcceptRfcommClient(this@BluetoothTransport)
                )
                if (sock == null) {
                    _connectionState.value = ConnectionState.FAILED
                    try { serverSocket?.close() } catch (_: IOException) {}
                    return@launch
                }
                socket = sock
                // Closing the listener after one accept means only one peer is served per hosting
                // session.
                serverSocket?.close()
                onConnected(sock)
            } catch (_: IOException) {
                _connectionState.value = ConnectionState.FAILED
            } catch (_: SecurityException) {
                _connectionState.value = ConnectionState.FAILED
            }
        }
    }

    override fun startDiscoveryAndConnect(targetId: String?) {
        val a = adapter ?: run {
            _connectionState.value = ConnectionState.FAILED
            return
        }
        if (!a.isEnabled || targetId == null) {
            _connectionState.value = ConnectionState.FAILED
            return
        }
        _connectionState.value = ConnectionState.CONNECTING
        scope.launch(Dispatchers.IO) {
            try {
                val device = a.getRemoteDevice(targetId)
                // Any running discovery is stopped before the connection attempt.
                a.cancelDiscovery()
                var connected = false
                var sock = try {
                    device.createRfcommSocketToServiceRecord(APP_UUID)
                } catch (_: IOException) {
                    null
                }
                if (sock != null) {
                    // The "== true" maps both a timeout (null) and a false result to not
                    // connected.
                    connected = withTimeoutOrNull(
                        CONNECT_TIMEOUT_MS,
                        ConnectRfcommSocket(sock)
                    ) == true
                }
                // If the first socket could not be made or could not connect, it is closed and a
                // second attempt of up to another 30 s follows, so connecting can take about 60 s
                // in all.
                if (!connected) {
                    try { sock?.close() } catch (_: IOException) {}
                    // Fall back to the hidden createRfcommSocket method on channel 1
                    sock = try {
                        @Suppress("SpellCheckingInspection")
                        val method = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                        method.invoke(device, 1) as BluetoothSocket
                    } catch (_: Exception) {
                        null
                    }
                    if (sock != null) {
                        connected = withTimeoutOrNull(
                            CONNECT_TIMEOUT_MS,
                            ConnectRfcommSocket(sock)
                        ) == true
                    }
                }
                // Only a socket that actually connected becomes the active one; otherwise the last
                // one tried is closed.
                if (connected && sock != null) {
                    socket = sock
                    onConnected(sock)
                } else {
                    _connectionState.value = ConnectionState.FAILED
                    try { sock?.close() } catch (_: IOException) {}
                }
            } catch (_: IOException) {
                _connectionState.value = ConnectionState.FAILED
            } catch (_: SecurityException) {
                _connectionState.value = ConnectionState.FAILED
            }
        }
    }

    /**
     * Returns (name, address) pairs for bonded devices, where the address is what
     * startDiscoveryAndConnect expects as targetId. The list is empty if the adapter is missing,
     * Bluetooth is off, or permission is refused.
     */
    fun bondedDeviceNames(): List<Pair<String, String>> {
        val a = adapter ?: return emptyList()
        if (!a.isEnabled) return emptyList()
        @Suppress("SpellCheckingInspection")
        return try {
            a.bondedDevices?.map { Pair(it.name, it.address) } ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    private fun onConnected(sock: BluetoothSocket?) {
        if (sock == null) {
            _connectionState.value = ConnectionState.FAILED
            return
        }
        // output is set before the writer starts, so messages already queued go out on this
        // socket.
        output = sock.outputStream
        startWriterIfNeeded()
        _connectionState.value = ConnectionState.CONNECTED
        scope.launch(Dispatchers.IO) {
            try {
                val reader = BufferedReader(InputStreamReader(sock.inputStream, Charsets.UTF_8))
                while (true) {
                    // readLine returns null at end of stream, which ends the loop. Each line holds
                    // exactly one JSON message, which matches the newline the writer appends.
                    val line = reader.readLine() ?: break
                    onMessage?.invoke(GameMessage.fromJson(line))
                }
            } catch (_: IOException) {
            }
            // The peer closed the link or it failed
            try { sock.close() } catch (_: IOException) {}
            // Reached on a clean close or on a read error, so the state always ends up
            // DISCONNECTED when the link drops.
            _connectionState.value = ConnectionState.DISCONNECTED
        }
    }

    // Drains the outbox and writes each message as one JSON line
    private fun startWriterIfNeeded() {
        if (writerStarted) return
        writerStarted = true
        scope.launch(Dispatchers.IO) {
            for (msg in outbox) {
                try {
                    output?.write((msg.toJson() + "\n").toByteArray(Charsets.UTF_8))
                    output?.flush()
                } catch (_: IOException) {
                    // A failed write only changes the state. The loop keeps draining, so later
                    // messages are also attempted.
                    _connectionState.value = ConnectionState.DISCONNECTED
                }
            }
        }
    }

    override fun send(message: GameMessage) {
        outbox.trySend(message)
    }

    override fun disconnect() {
        // Closing the socket also ends the reader's blocked read, and that coroutine then sets
        // DISCONNECTED as well.
        try { socket?.close() } catch (_: IOException) {}
        try { serverSocket?.close() } catch (_: IOException) {}
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    companion object {
        const val SERVICE_NAME = "ChessAppBluetooth"
        /**
         * Host and client must use the same UUID for the service lookup to match.
         */
        val APP_UUID: UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66")
        const val CONNECT_TIMEOUT_MS = 30_000L
    }
}
