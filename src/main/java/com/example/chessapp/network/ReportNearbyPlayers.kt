package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope

/** Reports the players seen so far. */
internal class ReportNearbyPlayers(
    private val onFound: (List<NearbyPlayer>) -> Unit,
    private val found: LinkedHashMap<String, NearbyPlayer>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onFound(found.values.toList())
    }
}
