/*
 * Turns each resolved NSD service into a LanPeer keyed by its service name, replacing an earlier
 * entry of that name; failed resolves are ignored.
 */
package com.example.chessapp.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Adds a resolved host to the peer list and reports the list on the main thread. */
internal class LanResolveListener(
    private val found: LinkedHashMap<String, LanPeer>,
    private val transport: LanTransport,
    private val onFound: (List<LanPeer>) -> Unit,
) : NsdManager.ResolveListener {

    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}

    override fun onServiceResolved(info: NsdServiceInfo) {
        @Suppress("DEPRECATION")
        val host = info.host?.hostAddress ?: return
        val name = info.serviceName ?: return
        found[name] = LanPeer(name, name, host, info.port)
        // The values are copied now, so the main-thread callback sees this snapshot and not later
        // edits to the map.
        val peers = found.values.toList()
        transport.scope.launch(Dispatchers.Main) { onFound(peers) }
    }
}
