/*
 * Handles NSD discovery events for LanTransport. A found service whose type mentions chessapp is
 * resolved through LanResolveListener. A lost service is removed from the shared peer map and the
 * list is reported again on the main thread, and a failure to start stores a user message.
 */
package com.example.chessapp.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LanDiscoveryListener internal constructor(
        private val nsd: NsdManager,
        private val found: LinkedHashMap<String, LanPeer>,
        private val transport: LanTransport,
        private val onFound: (List<LanPeer>) -> Unit,
    ) : NsdManager.DiscoveryListener {

        override fun onDiscoveryStarted(serviceType: String) {}

        override fun onServiceFound(info: NsdServiceInfo) {
            if (info.serviceType?.contains("chessapp") != true) {
                return
            }
            // Resolve errors are swallowed, so that service simply never appears in the list.
            try {
                nsd.resolveService(info, LanResolveListener(found, transport, onFound))
            } catch (e: Exception) {
            }
        }

        override fun onServiceLost(info: NsdServiceInfo?) {
            val name = info?.serviceName ?: return
            // LanResolveListener uses the service name as both key and name, so this drops that
            // one entry.
            found.entries.removeAll { it.value.name == name }
            transport.scope.launch(
                Dispatchers.Main,
                block = ReportFound(onFound, found),
            )
        }

        override fun onDiscoveryStopped(serviceType: String) {}

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            transport.lastError = "Поиск в сети не удался (код $errorCode). Введите адрес вручную."
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }
