/*
 * Retries a LAN host-address lookup from a coroutine and writes the first non-null address into
 * the view model's UI state. After that it stops. It waits 250 ms after each miss, so it gives up
 * after about 5 seconds (20 × 250 ms).
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.LanTransport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class HostAddressPoller(
    private val transport: ConnectionTransport,
    private val model: GameViewModel
) : suspend (CoroutineScope) -> Unit {
    // Polls for the host address to show for manual entry, giving up after 20 tries
    override suspend fun invoke(scope: CoroutineScope) {
        repeat(20) {
            val address = (transport as LanTransport).getHostAddressForManualEntry()
            if (address != null) {
                // copy() replaces only the address field and keeps the rest of the current state.
                model._uiState.value = model._uiState.value.copy(hostAddressForManualEntry = address)
                return
            }
            delay(250L)
        }
    }
}
