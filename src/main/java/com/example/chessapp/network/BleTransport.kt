package com.example.chessapp.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import kotlinx.coroutines.CoroutineScope

/**
 * Bluetooth for players nearby: BLE advertising and scanning find each other, and the game itself
 * runs over the classic RFCOMM link of [BluetoothTransport], to which the transport calls go.
 */
class BleTransport(
    context: Context,
    internal val scope: CoroutineScope,
) : ConnectionTransport by BluetoothTransport(scope) {

    /** Why the last discovery failed, in Russian for the user. */
    var lastError: String? = null
        internal set

    private val adapter: BluetoothAdapter? = try {
        context.getSystemService(BluetoothManager::class.java)?.adapter
    } catch (e: Exception) {
        null
    }
    private var scanCallback: ScanCallback? = null
    private var advertiseCallback: AdvertiseCallback? = null

    /** Advertises this device and reports the players scanned nearby, each new one once, on the main thread. */
    fun discoverNearby(onFound: (List<NearbyPlayer>) -> Unit) {
        close()
        val a = adapter
        if (a == null || !a.isEnabled) {
            lastError = "Bluetooth выключен или недоступен"
            return
        }
        val service = ParcelUuid(BluetoothTransport.APP_UUID)
        try {
            a.bluetoothLeAdvertiser?.let { advertiser ->
                val callback = object : AdvertiseCallback() {
                    override fun onStartFailure(errorCode: Int) {
                        lastError = "Устройство не видно другим (код $errorCode)"
                    }
                }
                advertiser.startAdvertising(
                    AdvertiseSettings.Builder().setConnectable(false).build(),
                    AdvertiseData.Builder().addServiceUuid(service).build(),
                    callback,
                )
                advertiseCallback = callback
            }
            val scanner = a.bluetoothLeScanner ?: run {
                lastError = "Поиск поблизости недоступен"
                return
            }
            val callback = NearbyScanCallback(LinkedHashMap(), this, onFound)
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(service).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
            scanCallback = callback
        } catch (e: SecurityException) {
            lastError = "Нет разрешения на Bluetooth"
        } catch (e: IllegalStateException) {
            lastError = "Bluetooth выключен или недоступен"
        }
    }

    fun stopDiscovery() {
        val callback = scanCallback ?: return
        scanCallback = null
        try { adapter?.bluetoothLeScanner?.stopScan(callback) } catch (e: RuntimeException) {}
    }

    /** Stops advertising this device. */
    fun stopServer() {
        val callback = advertiseCallback ?: return
        advertiseCallback = null
        try { adapter?.bluetoothLeAdvertiser?.stopAdvertising(callback) } catch (e: RuntimeException) {}
    }

    /** Ends discovery and advertising; the game link stays. */
    fun close() {
        stopDiscovery()
        stopServer()
    }
}
