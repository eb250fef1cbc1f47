/*
 * Collects BLE scan results for BleTransport into a map keyed by device address. Only when an
 * address is seen for the first time does it report the whole list on the main thread; a scan
 * failure stores a user message in lastError.
 */
package com.example.chessapp.network

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NearbyScanCallback internal constructor(
        private val found: LinkedHashMap<String, NearbyPlayer>,
        private val transport: BleTransport,
        private val onFound: (List<NearbyPlayer>) -> Unit
    ) : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            // Reading the name can throw SecurityException without Bluetooth permission; that case
            // and a null name both fall back to a generic label.
            val name = try { device.name } catch (e: SecurityException) { null } ?: "Игрок поблизости"
            val player = NearbyPlayer(name, device.address)
            // Notify only when a device is seen for the first time
            if (found.put(player.address, player) == null) {
                transport.scope.launch(Dispatchers.Main, block = ReportFound(onFound, found))
            }
        }
        override fun onScanFailed(errorCode: Int) {
            transport.lastError = "Поиск поблизости не запустился (код $errorCode)"
        }
    }
