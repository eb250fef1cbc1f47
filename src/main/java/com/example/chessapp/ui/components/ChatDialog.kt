/*
 * Shows the in-game chat as a full-width dialog and turns user input into onSend calls. Typed text
 * is sent trimmed with no image, and a picked gallery image is copied and encoded to Base64 off
 * the main thread, then sent with no text. ChatDialog holds only the draft text; the message list
 * comes from the caller. ChatBubble draws each entry, decoding its image through decodeChatImage
 * and remembering the bitmap per Base64 string so that recomposition does not decode it again.
 */
package com.example.chessapp.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.chessapp.R
import com.example.chessapp.ui.screens.copyUriToFile
import com.example.chessapp.ui.screens.readImageAsBase64
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import com.example.chessapp.viewmodel.ChatEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The in-game chat: the messages, newest at the bottom, a text field, a gallery image button, send
 * and close. Labels come from ChatDialogLabels.
 */
@Composable
fun ChatDialog(
    messages: List<ChatEntry>,
    onSend: (text: String?, imageBase64: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft lives only while the dialog is in composition, so closing the dialog loses unsent
    // text.
    var draft by remember { mutableStateOf("") }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Copying and encoding run on the IO dispatcher; onSend is called back on Main below.
        scope.launch(Dispatchers.IO) {
            val file = copyUriToFile(context, uri, 512)
            val b64 = file?.let { readImageAsBase64(it) }
            // The copied file is deleted whatever the encoding result; if either copying or
            // encoding yields null, nothing is sent.
            file?.delete()
            if (b64 != null) withContext(Dispatchers.Main) { onSend(null, b64) }
        }
    }
    // Own width and margins: at the platform default width the text field's layout never settles (Robolectric)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val shape = RoundedCornerShape(uiCornerRadius)
        // Padding before fillMaxWidth leaves 24 dp side margins. The glass and border are then
        // painted inside those margins, and the final padding insets the content by 16 dp.
        Column(
            Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.chat_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            if (messages.isEmpty()) {
                Text(stringResource(R.string.chat_empty), color = Color.White.copy(alpha = 0.6f))
            }
            // reverseScrolling keeps the newest (bottom) message in view.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState(), reverseScrolling = true),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Every bubble is composed at once rather than lazily, so the whole list
                // recomposes with the dialog.
                messages.forEach { ChatBubble(it) }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the field the width that the two buttons leave free.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = ChatDialogLabels.inputHint,
                    colors = whiteOutlinedTextFieldColors(),
                )
                // Opens the system content picker filtered to images; the result goes to
                // imagePicker's callback above.
                GlassOutlinedButton(
                    onClick = { imagePicker.launch("image/*") },
                    content = ChatDialogLabels.imageLabel,
                )
                // Sends the trimmed draft, then clears it. The button is disabled while the draft
                // is blank, so onSend never receives empty text from here.
                GlassButton(
                    onClick = {
                        onSend(draft.trim(), null)
                        draft = ""
                    },
                    enabled = draft.isNotBlank(),
                    content = ChatDialogLabels.sendLabel,
                )
            }
            // Calls the same onDismiss as a back press or a tap outside the dialog.
            GlassOutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                content = ChatDialogLabels.closeLabel,
            )
        }
    }
}

/**
 * Draws one chat entry as a bubble, aligned to the end for the user's own messages and to the
 * start for the peer's.
 */
@Composable
private fun ChatBubble(entry: ChatEntry) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Box(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .align(if (entry.fromMe) Alignment.CenterEnd else Alignment.CenterStart)
                .background(Color.White.copy(alpha = if (entry.fromMe) 0.18f else 0.08f), shape)
                .border(1.dp, panelBorder, shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // An entry can have text, an image, or both; each part is drawn only when present.
            entry.text?.let { Text(it, color = Color.White, style = MaterialTheme.typography.bodyMedium) }
            // Keyed on the Base64 string, so decoding reruns only when the image changes; an
            // undecodable string gives null and no image.
            val image = remember(entry.imageBase64) { entry.imageBase64?.let { decodeChatImage(it) } }
            if (image != null) {
                // Bounded to 200 dp in each direction; the null contentDescription leaves the
                // image out of accessibility.
                Image(image.asImageBitmap(), contentDescription = null, modifier = Modifier.sizeIn(maxWidth = 200.dp, maxHeight = 200.dp))
            }
        }
    }
}

/** Decodes a Base64 image sent in chat or stored in a profile; null when it is not a valid image. */
fun decodeChatImage(base64: String): Bitmap? = try {
    // Base64.decode throws IllegalArgumentException on malformed input, which is caught below.
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    // decodeByteArray returns null for bytes that are not a supported image, so valid Base64 of
    // non-image data also gives null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (e: IllegalArgumentException) {
    null
}
