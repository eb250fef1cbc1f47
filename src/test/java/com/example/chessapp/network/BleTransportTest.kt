/*
 * Tests the Bluetooth transports against Robolectric's shadow adapter. BleTransport's LE scan must
 * report a device once and unregister its callback on close. The nearby permission set must
 * include fine location and be declared in the manifest. BluetoothTransport's hosted RFCOMM link
 * must become CONNECTED, then DISCONNECTED when the peer's stream ends. Tests that build a
 * transport give it their own SupervisorJob scope and cancel it at the end.
 */
package com.example.chessapp.network

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleTransportTest {

    @Test
    fun aScannedDeviceIsReportedOnceAndCloseStopsTheScan() {
        val app = RuntimeEnvironment.getApplication()
        // Permissions and an enabled adapter are set before discovery, so the scan is actually
        // registered.
        shadowOf(app).grantPermissions(*AppPermissions.nearby)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val scope = CoroutineScope(SupervisorJob())
        val ble = BleTransport(app, scope)
        val reports = mutableListOf<List<NearbyPlayer>>()

        // Each callback receives the whole current list of nearby players.
        ble.discoverNearby { reports.add(it) }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val callback = scanner.scanCallbacks.single()
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:BB"), null, -60, 0L)
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        // The same result twice must yield one report, since the second adds nothing new.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        // Runs the reports posted to the main looper before they are checked.
        shadowOf(Looper.getMainLooper()).idle()

        // A scan result without a scan record carries no name, so the default label is shown, with
        // the device address as the id.
        assertEquals(listOf(listOf(NearbyPlayer("Игрок поблизости", "00:11:22:33:AA:BB"))), reports)
        ble.close()
        assertTrue(scanner.scanCallbacks.isEmpty())
        scope.cancel()
    }

    @Test
    fun theNearbyRequestCarriesLocationSoLeScansReportDevices() {
        val app = RuntimeEnvironment.getApplication()
        // These are the permissions the manifest requests; a runtime permission missing there is
        // never granted.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in AppPermissions.nearby)
        assertTrue(AppPermissions.nearby.all { it in declared })
    }

    @Test
    fun aPeerClosingTheRfcommLinkMarksItDisconnected() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val scope = CoroutineScope(SupervisorJob())
        val bt = BluetoothTransport(scope)
        // Suspends until the state flow shows the wanted state, failing after 10 seconds.
        fun until(state: ConnectionState) = runBlocking { withTimeout(10_000) { bt.connectionState.first { it == state } } }

        bt.startHosting()
        // Hosting opens the server socket in the background, so the test polls until the field is
        // set.
        runBlocking { withTimeout(10_000) { while (bt.serverSocket == null) delay(10) } }
        // The shadow server socket accepts a simulated peer and returns the socket the transport
        // received.
        val socket = shadowOf(bt.serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:AA:BB"))
        until(ConnectionState.CONNECTED)
        // Closing the feeder ends the transport's input stream, as when the peer hangs up.
        shadowOf(socket).inputStreamFeeder.close()
        until(ConnectionState.DISCONNECTED)
        scope.cancel()
    }
}
