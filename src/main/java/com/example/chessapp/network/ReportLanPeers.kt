package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope

/** Reports the peer list after a host went away. */
internal class ReportLanPeers(
    private val onFound: (List<LanPeer>) -> Unit,
    private val found: LinkedHashMap<String, LanPeer>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onFound(found.values.toList())
    }
}
