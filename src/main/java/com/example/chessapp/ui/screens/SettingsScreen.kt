/*
 * Builds the about/settings screen. It shows an info card with the app title, description and
 * installed version, then a tappable card that opens an external web page, then a card with music
 * and sound-effect switches. Each switch keeps a local Compose copy of its flag and writes every
 * change through to SoundManager. While music is on, it shows a status line from SoundManager's
 * radio state.
 */
package com.example.chessapp.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.audio.RadioState
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.theme.chessGreen

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Both flags are read from SoundManager only on first composition, because remember has no
    // keys. The toggle callbacks update the local state and SoundManager together so the switch
    // and the sound setting stay matched.
    var musicEnabled by remember { mutableStateOf(SoundManager.musicEnabled) }
    var sfxEnabled by remember { mutableStateOf(SoundManager.sfxEnabled) }
    val context = LocalContext.current
    // The version is looked up once per composition entry. If the package lookup throws, or
    // versionName is null, the text shows a dash instead of failing.
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "—"
        } catch (e: Exception) {
            "—"
        }
    }

    GlassScaffold(title = stringResource(R.string.nav_about), onBack = onBack) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.app_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.settings_description),
                color = Color.White.copy(alpha = .85f),
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.settings_version, versionName),
                color = Color.White.copy(alpha = .6f),
                style = MaterialTheme.typography.bodySmall
            )
        }

        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // ACTION_VIEW with a web URI lets the system choose an app that can show the
                    // page. The activity is started from the composition's LocalContext.
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/example-dev/fortune")
                    )
                    context.startActivity(intent)
                }
        ) {
            Text(
                text = "github.com/example-dev/fortune",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            SettingToggle(
                title = stringResource(R.string.settings_radio),
                subtitle = stringResource(R.string.settings_radio_subtitle),
                checked = musicEnabled,
                onCheckedChange = {
                    musicEnabled = it
                    SoundManager.musicEnabled = it
                }
            )
            // collectAsState with no initial value needs a StateFlow, so the current radio state
            // is available right away. It is collected even while music is off, but it is only
            // shown when musicEnabled is true.
            val radioState by SoundManager.radioState.collectAsState()
            if (musicEnabled) {
                // Only CONNECTING and ERROR produce a status line. Every other state adds nothing,
                // so the layout goes straight to the spacer.
                when (radioState) {
                    RadioState.CONNECTING -> Text(
                        stringResource(R.string.settings_radio_connecting),
                        color = Color.White.copy(alpha = .6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    RadioState.ERROR -> Text(
                        stringResource(R.string.settings_radio_error),
                        color = Color.White.copy(alpha = .6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    else -> {}
                }
            }
            Spacer(Modifier.height(12.dp))
            SettingToggle(
                title = stringResource(R.string.settings_sfx),
                subtitle = stringResource(R.string.settings_sfx_subtitle),
                checked = sfxEnabled,
                onCheckedChange = {
                    sfxEnabled = it
                    SoundManager.sfxEnabled = it
                }
            )
        }
    }
}

/**
 * This toggle row holds no state of its own. The switch only shows the checked value it is given,
 * so the caller must update that value in onCheckedChange, or the switch will stay where it is.
 */
@Composable
private fun SettingToggle(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // SpaceBetween puts the text column at the start and the switch at the far end of the
    // full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            // A null subtitle leaves out the second line, so the title sits alone, centred beside
            // the switch.
            if (subtitle != null) {
                Text(subtitle, color = Color.White.copy(alpha = .6f), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The checked track uses the app's green and the unchecked track is a faint white, so on
        // and off differ mainly by track colour.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = chessGreen,
                uncheckedThumbColor = Color.White.copy(alpha = .7f),
                uncheckedTrackColor = Color.White.copy(alpha = .15f)
            )
        )
    }
}
