/*
 * Keeps one active transport from the supplied list, picked by sorting with TransportOrder and
 * filtering by preference. connect stores the target and host role, then activates the first
 * candidate. switchTo and failoverFrom reuse those stored values to activate another transport.
 * activate closes the previous transport, attaches the stored message callback and replaces the
 * watcher job launched in scope. droppedTypes is cleared by connect and switchTo, and it stops
 * failoverFrom from picking a type that already dropped.
 */
package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Auto-selecting transport manager. The user can override the preferred transport. In AUTO mode
 * it fails over to another transport automatically when the active one drops.
 */
public class ConnectionManager(
  private val scope: CoroutineScope,
  private val transports: List<ConnectionTransport>,
) {
  /**
   * Target of send and of later callback changes; null before connect and after disconnect.
   */
  private var current: ConnectionTransport? = null

  /**
   * Stored with wasHosting so failover and switchTo reconnect the same way; before any connect
   * these are null and false, so a switch starts discovery with no target.
   */
  private var lastTargetId: String? = null

  /**
   * Kept so a callback set before activation is attached to every transport activated later.
   */
  private var onMessage: ((GameMessage) -> Unit)? = null

  private var wasHosting: Boolean = false

  /**
   * Cancelled before it is replaced, so at most one watcher from this class runs.
   */
  private var watchJob: Job? = null

  // Transports that dropped since the last connection; AUTO does not fail over to them again.
  internal val droppedTypes: MutableSet<TransportType> = mutableSetOf()

  internal val _state: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState.DISCONNECTED)

  public val connectionState: StateFlow<ConnectionState> = _state

  private val _activeTransport: MutableStateFlow<TransportType?> = MutableStateFlow(null)

  public val activeTransport: StateFlow<TransportType?> = _activeTransport

  public var preference: TransportPreference = TransportPreference.AUTO

  private fun orderedTransports(): List<ConnectionTransport> {
    // A LAN or BLUETOOTH preference can leave this empty, for example LAN with only Bluetooth
    // transports, which connect reports as FAILED.
    val ordered = transports.sortedWith(TransportOrder<ConnectionTransport>())
    return when (preference) {
      TransportPreference.AUTO -> ordered
      TransportPreference.LAN -> ordered.filter { it.type == TransportType.LAN }
      TransportPreference.BLUETOOTH -> ordered.filter { it.type == TransportType.BLUETOOTH }
    }
  }

  public fun getAvailableTransports(): List<TransportType> {
    return orderedTransports().map { it.type }
  }

  public fun setOnMessageReceived(callback: (GameMessage) -> Unit) {
    onMessage = callback
    current?.setOnMessageReceived(callback)
  }

  public fun connect(targetId: String? = null, asHost: Boolean = false) {
    lastTargetId = targetId
    wasHosting = asHost
    droppedTypes.clear()
    val transport = orderedTransports().firstOrNull()
    if (transport == null) {
      _state.value = ConnectionState.FAILED
      return
    }
    activate(transport, targetId, asHost)
  }

  private fun activate(
    transport: ConnectionTransport,
    targetId: String?,
    asHost: Boolean,
  ) {
    current?.disconnect()
    current = transport
    _activeTransport.value = transport.type
    onMessage?.let { transport.setOnMessageReceived(it) }
    watchJob?.cancel()
    watchJob = scope.launch(block = FollowActiveTransport(transport, this))
    if (asHost) {
      transport.startHosting()
      return
    }
    transport.startDiscoveryAndConnect(targetId)
  }

  // Switches to the first ordered transport that has not dropped since the last connection.
  internal fun failoverFrom(broken: ConnectionTransport) {
    droppedTypes += broken.type
    // With LAN and BLUETOOTH in AUTO, a LAN drop moves to BLUETOOTH; a later BLUETOOTH drop finds
    // both in droppedTypes and returns, leaving the broken transport as current.
    val transport = orderedTransports().firstOrNull { it.type !in droppedTypes } ?: return
    activate(transport, lastTargetId, wasHosting)
  }

  public fun switchTo(preference: TransportPreference) {
    this.preference = preference
    droppedTypes.clear()
    val transport = orderedTransports().firstOrNull()
    // Nothing changes when that type is already active or no transport matches the new preference.
    if (transport == null || transport.type == _activeTransport.value) {
      return
    }
    activate(transport, lastTargetId, wasHosting)
  }

  public fun send(message: GameMessage) {
    // The message is ignored when nothing is active.
    current?.send(message)
  }

  public fun disconnect() {
    watchJob?.cancel()
    current?.disconnect()
    current = null
    _activeTransport.value = null
    _state.value = ConnectionState.DISCONNECTED
  }
}
