package com.example.chessapp.data

import android.content.Context
import java.util.UUID

/** A random id per installation, telling this device's changes apart in the sync layer. */
object DeviceIdentity {
    fun deviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
    }
}
