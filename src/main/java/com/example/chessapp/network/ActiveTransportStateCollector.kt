/*
 * Copies each state of the followed transport into the manager; CONNECTED clears its dropped
 * types, and FAILED or DISCONNECTED under AUTO makes it fail over from this transport.
 */
package com.example.chessapp.network

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveTransportStateCollector(
  private val manager: ConnectionManager,
  private val transport: ConnectionTransport,
) : FlowCollector<ConnectionState> {
  override suspend fun emit(value: ConnectionState) {
    manager._state.value = value
    if (value == ConnectionState.CONNECTED) manager.droppedTypes.clear()
    val dropped = value == ConnectionState.FAILED || value == ConnectionState.DISCONNECTED
    if (dropped && manager.preference == TransportPreference.AUTO) {
      manager.failoverFrom(transport)
    }
  }
}
