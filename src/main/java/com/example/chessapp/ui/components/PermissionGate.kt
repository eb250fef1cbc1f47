/*
 * Turns the runtime-permission flow into a function the caller invokes. Each call checks the
 * permissions, then either reports true at once or opens an explanation dialog whose confirm
 * button starts the system request. Every path through it ends in one onResult call carrying the
 * answer.
 */
package com.example.chessapp.ui.components

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.example.chessapp.ui.theme.panelFill

/**
 * Returns the function that asks for [permissions]: when all are granted it reports true at once,
 * otherwise it first explains why in a dialog. The button labels come from
 * PermissionGateLabels.
 */
@Composable
fun rememberPermissionRequester(
    permissions: Array<String>,
    rationaleTitle: String,
    rationaleText: String,
    onResult: (Boolean) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    var showRationale by remember { mutableStateOf(false) }
    // The launcher is registered on every composition, not only while the dialog is up, so it
    // exists before launch is called; it reports true only when every requested permission came
    // back granted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // A cancelled request returns an empty map: that counts as refused.
        onResult(result.isNotEmpty() && result.values.all { it })
    }
    if (showRationale) {
        // Every exit clears showRationale first, so the dialog leaves composition; a dismiss or
        // the Not now button both report false without asking the system.
        AlertDialog(
            onDismissRequest = {
                showRationale = false
                onResult(false)
            },
            title = { Text(rationaleTitle, color = Color.White, style = MaterialTheme.typography.titleLarge) },
            text = { Text(rationaleText, color = Color.White.copy(alpha = 0.85f)) },
            confirmButton = {
                GlassButton(
                    onClick = {
                        showRationale = false
                        launcher.launch(permissions)
                    },
                    content = PermissionGateLabels.allowLabel,
                )
            },
            dismissButton = {
                GlassOutlinedButton(
                    onClick = {
                        showRationale = false
                        onResult(false)
                    },
                    content = PermissionGateLabels.notNowLabel,
                )
            },
            containerColor = panelFill.copy(alpha = 0.95f),
        )
    }
    return {
        // The check runs when the returned function is called, not at composition, so it sees
        // permissions granted since then.
        val granted = permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) onResult(true) else showRationale = true
    }
}
