/*
 * Declares what ConnectionManager needs from each transport: a type for ordering and filtering, a
 * state flow, a message callback, and host, connect, send and disconnect operations.
 */
package com.example.chessapp.network

import kotlinx.coroutines.flow.StateFlow

/**
 * A connection transport.
 */
public interface ConnectionTransport {
  public val type: TransportType

  public val connectionState: StateFlow<ConnectionState>

  public fun setOnMessageReceived(callback: (GameMessage) -> Unit)

  public fun startHosting()

  public fun startDiscoveryAndConnect(targetId: String? = null)

  public fun send(message: GameMessage)

  public fun disconnect()
}
