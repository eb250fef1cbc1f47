package com.example.chessapp.network

import android.Manifest
import android.os.Build

object AppPermissions {
    /** Runtime permissions that Bluetooth discovery, advertising and connection need on this SDK. */
    val nearby: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            // BLUETOOTH_SCAN without neverForLocation (which Debian's aapt cannot write) gives LE scan
            // results only with location; fine location is asked for together with coarse on 12+
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
