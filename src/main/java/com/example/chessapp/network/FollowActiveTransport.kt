package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.dropWhile

/**
 * Watches the active transport. The DISCONNECTED it shows before it starts is skipped, so only a
 * real drop makes the manager fail over.
 */
internal class FollowActiveTransport(
    private val transport: ConnectionTransport,
    private val manager: ConnectionManager,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        transport.connectionState
            .dropWhile { it == ConnectionState.DISCONNECTED }
            .collect(ActiveTransportStateCollector(manager, transport))
    }
}
