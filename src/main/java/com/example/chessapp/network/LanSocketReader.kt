/*
 * Passes each line of a connected LAN socket, parsed as a GameMessage, to the transport's
 * callback, then closes the socket and marks the transport DISCONNECTED once reading stops.
 */
package com.example.chessapp.network

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

/** Reads newline-delimited messages from the socket until it closes or fails. */
internal class LanSocketReader(
    private val sock: Socket,
    private val transport: LanTransport,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                transport.onMessage?.invoke(GameMessage.fromJson(line!!))
            }
        } catch (e: IOException) {
        }
        try { sock.close() } catch (e: IOException) {}
        // A manager following this transport sees this state as a drop.
        transport._connectionState.value = ConnectionState.DISCONNECTED
    }
}
