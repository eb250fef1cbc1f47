package com.example.chessapp.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.io.IOException
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Game link over TCP on the local network. The host listens and announces itself by NSD while it
 * waits for its one client; a joiner connects to a discovered peer or to a typed "host[:port]".
 * Messages travel as one JSON line each.
 */
class LanTransport(
    context: Context,
    internal val scope: CoroutineScope,
) : ConnectionTransport {

    override val type: TransportType = TransportType.LAN
    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState

    /** Why the last discovery or connection failed, in Russian for the user. */
    var lastError: String? = null
        internal set

    internal var socket: Socket? = null
    internal var onMessage: ((GameMessage) -> Unit)? = null

    private val appContext = context.applicationContext
    // The service may be missing (Robolectric, some devices): NSD is then simply not used.
    private val nsd: NsdManager? by lazy {
        try { appContext.getSystemService(NsdManager::class.java) } catch (e: Exception) { null }
    }
    private val peers = LinkedHashMap<String, LanPeer>()
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var serverSocket: ServerSocket? = null
    @Volatile private var listenPort: Int? = null
    private var output: OutputStream? = null
    private val outbox = Channel<GameMessage>(Channel.UNLIMITED)
    private var writerStarted = false

    override fun setOnMessageReceived(callback: (GameMessage) -> Unit) {
        onMessage = callback
    }

    override fun startHosting() {
        lastError = null
        _connectionState.value = ConnectionState.CONNECTING
        scope.launch(Dispatchers.IO) {
            try {
                // Listening again after a drop keeps the port the joiner dials
                val server = try { ServerSocket(listenPort ?: DEFAULT_PORT) } catch (e: IOException) { ServerSocket(0) }
                serverSocket = server
                listenPort = server.localPort
                registerService(server.localPort)
                val sock = server.accept().apply { tcpNoDelay = true }
                socket = sock
                server.close()
                serverSocket = null
                unregisterService()
                onConnected(sock)
            } catch (e: IOException) {
                // disconnect() closing the server socket ends accept() too: that is no failure
                if (_connectionState.value == ConnectionState.CONNECTING) {
                    lastError = "Не удалось открыть игру в сети: ${e.message}"
                    _connectionState.value = ConnectionState.FAILED
                }
            }
        }
    }

    /** [targetId] is a discovered peer's id or a typed "host[:port]" (port defaults to [DEFAULT_PORT]). */
    override fun startDiscoveryAndConnect(targetId: String?) {
        val target = targetId?.trim().orEmpty()
        val peer = peers[target]
        val parts = target.split(":")
        val host = peer?.host ?: if (parts.size == 2) parts[0] else target
        val port = peer?.port ?: if (parts.size == 2) parts[1].toIntOrNull() else DEFAULT_PORT
        if (host.isEmpty() || port == null || port !in 1..65535) {
            lastError = "Неверный адрес: $target"
            _connectionState.value = ConnectionState.FAILED
            return
        }
        lastError = null
        _connectionState.value = ConnectionState.CONNECTING
        scope.launch(Dispatchers.IO, block = ConnectLanSocket(host, port, this))
    }

    internal fun onConnected(sock: Socket) {
        output = sock.getOutputStream()
        startWriterIfNeeded()
        _connectionState.value = ConnectionState.CONNECTED
        scope.launch(Dispatchers.IO, block = LanSocketReader(sock, this))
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
                } catch (e: IOException) {
                    _connectionState.value = ConnectionState.DISCONNECTED
                }
            }
        }
    }

    override fun send(message: GameMessage) {
        outbox.trySend(message)
    }

    override fun disconnect() {
        try { socket?.close() } catch (e: IOException) {}
        try { serverSocket?.close() } catch (e: IOException) {}
        serverSocket = null
        listenPort = null
        unregisterService()
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    /** "address:port" a joiner can type, once this host listens; null before. */
    fun getHostAddressForManualEntry(): String? {
        val port = listenPort ?: return null
        return "${siteLocalIpv4() ?: InetAddress.getLoopbackAddress().hostAddress}:$port"
    }

    private fun siteLocalIpv4(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
    } catch (e: Exception) {
        null
    }

    /** Reports the hosts announced on the network, the whole list on each change, on the main thread. */
    fun discoverPeers(onFound: (List<LanPeer>) -> Unit) {
        stopDiscovery()
        val manager = nsd ?: return
        peers.clear()
        val listener = LanDiscoveryListener(manager, peers, this, onFound)
        try {
            manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            discoveryListener = listener
        } catch (e: Exception) {
            lastError = "Поиск в сети недоступен. Введите адрес вручную."
        }
    }

    fun stopDiscovery() {
        val listener = discoveryListener ?: return
        discoveryListener = null
        try { nsd?.stopServiceDiscovery(listener) } catch (e: Exception) {}
    }

    /**
     * Called when the connection screen goes away: ends discovery only. The game link stays, and so
     * does the announcement of a host still waiting for its client (it ends on accept or disconnect).
     */
    fun close() {
        stopDiscovery()
    }

    private fun registerService(port: Int) {
        val manager = nsd ?: return
        val info = NsdServiceInfo().apply {
            serviceName = "ChessApp ${Build.MODEL}"
            serviceType = SERVICE_TYPE
            setPort(port)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        try {
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
            registration = listener
        } catch (e: Exception) {}
    }

    private fun unregisterService() {
        val listener = registration ?: return
        registration = null
        try { nsd?.unregisterService(listener) } catch (e: Exception) {}
    }

    companion object {
        const val DEFAULT_PORT = 47474
        const val SERVICE_TYPE = "_chessapp._tcp"
    }
}
