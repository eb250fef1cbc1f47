/*
 * Opens the joiner's TCP socket to the given host and port inside a coroutine, hands the socket to
 * the LAN transport on success, and on an I/O failure stores a user message and sets the state to
 * FAILED.
 */
package com.example.chessapp.network

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

internal class ConnectLanSocket(
    private val host: String,
    private val port: Int,
    private val transport: LanTransport,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val sock = Socket().apply {
                tcpNoDelay = true
                keepAlive = true
                // The qualified port is needed because a bare port inside apply would be the
                // Socket's own; the timeout is 8,000 ms.
                connect(InetSocketAddress(host, this@ConnectLanSocket.port), 8_000)
            }
            transport.socket = sock
            transport.onConnected(sock)
        } catch (e: IOException) {
            transport.lastError = "Не удалось подключиться к $host:$port — ${e.message}"
            transport._connectionState.value = ConnectionState.FAILED
        }
    }
}
