/*
 * Lets the player choose Bluetooth or LAN, a time control and a peer, then passes those choices to
 * onHost or onJoin. Choosing a transport starts side effects. For Bluetooth, the screen asks for
 * nearby permissions and starts discovery once they are granted. For LAN, it starts peer discovery
 * right away. Each discovery callback writes its list into Compose state, which fills the device
 * list and so the choice of peer. When the screen leaves composition or the transport changes,
 * dispose blocks close the transports.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.LanPeer
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.NearbyPlayer
import com.example.chessapp.network.TransportType
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors

@Composable
fun ConnectionScreen(
    bleTransport: BleTransport,
    lanTransport: LanTransport,
    onHost: (TransportType, TimeControl) -> Unit,
    onJoin: (TransportType, TimeControl, String) -> Unit,
    onBack: () -> Unit,
) {
    // Bluetooth is the default, so the permission request below runs on the first composition.
    var transportType by remember { mutableStateOf(TransportType.BLUETOOTH) }
    var nearbyPlayers by remember { mutableStateOf<List<NearbyPlayer>>(emptyList()) }
    var timeControl by remember { mutableStateOf(TimeControl.BLITZ_5_0) }
    // Changing transport does not clear this, so a Bluetooth choice comes back when the user
    // switches away from LAN and back again.
    var selectedBleAddress by remember { mutableStateOf<String?>(null) }

    var lanPeers by remember { mutableStateOf<List<LanPeer>>(emptyList()) }
    // selectedLanId and lanName rule each other out. Tapping a peer clears lanName, and typing
    // non-blank text clears selectedLanId.
    var selectedLanId by remember { mutableStateOf<String?>(null) }
    var lanName by remember { mutableStateOf("") }

    // This starts false each time the screen enters composition. Only the requester callback sets
    // it.
    var btPermissionGranted by remember { mutableStateOf(false) }
    val requestBtPermission = rememberPermissionRequester(
        permissions = AppPermissions.nearby,
        rationaleTitle = stringResource(R.string.bt_permission_title),
        rationaleText = stringResource(R.string.bt_permission_text),
    ) { granted ->
        btPermissionGranted = granted
    }

    // Keyed on transportType, so the request runs on first display and again each time the user
    // switches back to Bluetooth. LAN asks for no permission here.
    LaunchedEffect(transportType) {
        if (transportType == TransportType.BLUETOOTH) {
            requestBtPermission()
        }
    }

    // Keyed on both values, so discovery starts as soon as a grant arrives. onDispose runs before
    // each re-run and when the screen leaves. It stops the server and closes the BLE transport
    // even when this pass never started discovery, such as when LAN is selected.
    DisposableEffect(transportType, btPermissionGranted) {
        if (transportType == TransportType.BLUETOOTH && btPermissionGranted) {
            bleTransport.discoverNearby { nearbyPlayers = it }
        }
        onDispose {
            bleTransport.stopServer()
            bleTransport.close()
        }
    }

    // Switching to Bluetooth or leaving the screen runs onDispose and closes the LAN transport.
    DisposableEffect(transportType) {
        if (transportType == TransportType.LAN) {
            lanTransport.discoverPeers { lanPeers = it }
        }
        onDispose { lanTransport.close() }
    }

    // The result is the join target, or null when there is none. On LAN a tapped peer's id wins.
    // Otherwise typed text is trimmed: "  den  " becomes "den", and blank text gives null.
    val selectedDevice = when (transportType) {
        TransportType.BLUETOOTH -> selectedBleAddress
        TransportType.LAN -> selectedLanId ?: lanName.trim().takeIf { it.isNotBlank() }
    }

    // This is always true on LAN. On Bluetooth it is true only after the grant, and it gates both
    // buttons.
    val btReady = transportType != TransportType.BLUETOOTH || btPermissionGranted

    GlassScaffold(title = stringResource(R.string.nearby_title), onBack = onBack) {
        Text(
            stringResource(R.string.connection_method),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassChip(
                selected = transportType == TransportType.BLUETOOTH,
                onClick = { transportType = TransportType.BLUETOOTH },
                label = stringResource(R.string.nearby_label),
            )
            GlassChip(
                selected = transportType == TransportType.LAN,
                onClick = { transportType = TransportType.LAN },
                label = stringResource(R.string.lan_label),
            )
        }
        Text(
            if (transportType == TransportType.BLUETOOTH) {
                stringResource(R.string.bluetooth_hint)
            } else {
                stringResource(R.string.lan_hint)
            },
            color = Color.White.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall,
        )

        Text(
            stringResource(R.string.time_control_label),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        CompactTimeControlPicker(
            value = timeControl,
            onValueChange = { timeControl = it },
        )

        Text(stringResource(R.string.devices_nearby), color = Color.White, style = MaterialTheme.typography.titleMedium)

        // Bluetooth shows one of three states: no permission yet, searching with an empty list, or
        // a list of players to choose from.
        if (transportType == TransportType.BLUETOOTH) {
            if (!btPermissionGranted) {
                Text(
                    stringResource(R.string.need_permission_hint),
                    color = Color.White.copy(alpha = 0.75f),
                )
                // This calls the same requester as the LaunchedEffect, so a denied user can try
                // again without switching transport.
                GlassOutlinedButton(
                    onClick = requestBtPermission,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.grant_access)) }
            } else if (nearbyPlayers.isEmpty()) {
                Text(stringResource(R.string.searching_devices), color = Color.White.copy(alpha = 0.75f))
            } else {
                Column {
                    nearbyPlayers.forEach { nearby ->
                        DeviceRow(
                            name = nearby.name,
                            selected = selectedBleAddress == nearby.address,
                            onClick = { selectedBleAddress = nearby.address },
                        )
                    }
                }
            }
        } else {
            if (lanPeers.isEmpty()) {
                Text(stringResource(R.string.searching_devices), color = Color.White.copy(alpha = 0.75f))
            } else {
                Column {
                    // The label shows both the name and the host, but selection compares ids.
                    // Peers that share a name can still be told apart.
                    lanPeers.forEach { peer ->
                        DeviceRow(
                            name = "${peer.name} (${peer.host})",
                            selected = selectedLanId == peer.id,
                            onClick = {
                                selectedLanId = peer.id
                                lanName = ""
                            },
                        )
                    }
                }
            }
            Text(
                stringResource(R.string.lan_manual_hint),
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Blank input leaves a tapped peer selected. Only non-blank input replaces it as the
            // join target.
            OutlinedTextField(
                value = lanName,
                onValueChange = {
                    lanName = it
                    if (it.isNotBlank()) selectedLanId = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.lan_manual_label)) },
                colors = whiteOutlinedTextFieldColors(),
            )
        }

        // Hosting needs no selected device, only the permission gate.
        GlassButton(
            onClick = { onHost(transportType, timeControl) },
            modifier = Modifier.fillMaxWidth(),
            enabled = btReady,
        ) { Text(stringResource(R.string.start_host)) }

        // The null check in onClick matches the enabled condition, so onJoin always gets a
        // non-null target.
        GlassButton(
            onClick = { selectedDevice?.let { onJoin(transportType, timeControl, it) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = btReady && selectedDevice != null,
        ) { Text(stringResource(R.string.join_game)) }
    }
}

/**
 * Draws one tappable full-width card for a discovered device. When selected, the name gets a
 * check-mark prefix, and tapping calls onClick, which records the device as the caller's
 * selection.
 */
@Composable
private fun DeviceRow(
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .clickable(onClick = onClick),
    ) {
        Text(
            if (selected) "✓ $name" else name,
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
