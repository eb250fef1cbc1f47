/*
 * Shows and edits the player's profile: a background banner and avatar picked from the device, a
 * display name, the Elo rating with a one-time starting level choice, and a history card. The
 * screen keeps a snapshot of ProfileStore.get() in Compose state. Every edit writes to
 * ProfileStore first and then calls refresh() to re-read it, which is what makes the UI recompose.
 * Picked images are copied and encoded on the IO dispatcher, stored, and then refreshed on Main.
 * AvatarCircle decodes a base64 image only when the string changes and otherwise shows a tinted
 * default icon.
 */
package com.example.chessapp.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.ui.components.AppBackgroundImage
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pairs a string resource for the label with the Elo value that choosing this level passes to
 * ProfileStore.setStartingElo.
 */
private data class SkillLevel(val labelRes: Int, val elo: Int)

/**
 * List order is the row order in LevelPickerDialog; for example, tapping the third row passes
 * 1800.
 */
private val SKILL_LEVELS = listOf(
    SkillLevel(R.string.skill_novice, 800),
    SkillLevel(R.string.skill_amateur, 1200),
    SkillLevel(R.string.skill_pro, 1800),
    SkillLevel(R.string.skill_master, 2200)
)

@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    /**
     * The scope is tied to this composition, so an image copy still running when the screen leaves
     * is cancelled along with its final refresh.
     */
    val scope = rememberCoroutineScope()
    /**
     * This is a snapshot, not a live view: changes in ProfileStore show up only after refresh()
     * assigns a new value here.
     */
    var profile by remember { mutableStateOf(ProfileStore.get()) }
    /**
     * Initialised once from the stored name and never reset by refresh(), so the field keeps
     * exactly what the user typed. After a save the draft equals profile.name, which disables the
     * save button again.
     */
    var nameDraft by remember { mutableStateOf(profile.name) }
    var showLevelDialog by remember { mutableStateOf(false) }

    /**
     * This writes Compose state, so the launcher coroutines switch to Dispatchers.Main before
     * calling it.
     */
    fun refresh() { profile = ProfileStore.get() }

    // ---- фон аккаунта ----
    val bgLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Copying the picked content and base64-encoding it are file work, so they run off the
        // main thread.
        scope.launch(Dispatchers.IO) {
            // The size limit passed here is 1280, larger than the 512 the avatar picker uses.
            val file = copyUriToFile(context, uri, maxSize = 1280)
            val b64 = file?.let { readImageAsBase64(it) }
            // The temporary copy is deleted whether or not encoding produced a string. If the copy
            // failed, b64 is null and the saved background stays.
            file?.delete()
            if (b64 != null) ProfileStore.setBackground(b64)
            // The refresh runs even when nothing was stored; it then just re-reads the unchanged
            // profile.
            withContext(Dispatchers.Main) { refresh() }
        }
    }

    // ---- аватарка: галерея ----
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch(Dispatchers.IO) {
            // Same copy, encode and delete pipeline as the background, with the smaller 512 limit
            // and setAvatar as the target.
            val file = copyUriToFile(context, uri, maxSize = 512)
            val b64 = file?.let { readImageAsBase64(it) }
            file?.delete()
            // A failed copy or encode keeps the saved avatar.
            if (b64 != null) ProfileStore.setAvatar(b64)
            withContext(Dispatchers.Main) { refresh() }
        }
    }

    GlassScaffold(title = stringResource(R.string.account_title), onBack = onBack) {
        // ===== Аватар и фон (выбор сразу с устройства) =====
        Box(
            Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable { bgLauncher.launch("image/*") },
            contentAlignment = Alignment.TopStart
        ) {
            // Keyed on the stored string, so decoding reruns only when the background changes, not
            // on every recomposition. The result is null when no background is stored or
            // decodeChatImage yields null, and the default app background is drawn instead.
            val bg = remember(profile.backgroundBase64) { profile.backgroundBase64?.let { decodeChatImage(it) } }
            if (bg != null) {
                Image(
                    bitmap = bg.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    contentScale = ContentScale.Crop
                )
            } else {
                AppBackgroundImage(Modifier.fillMaxWidth().height(140.dp))
            }
            // Box children stack in declaration order, so this 35% black scrim sits above the
            // picture and below the avatar, keeping the avatar readable on bright images.
            Box(Modifier.fillMaxWidth().height(140.dp).background(Color.Black.copy(alpha = 0.35f)))
            // The avatar's own clickable handles taps inside the circle, so they open the avatar
            // picker; taps anywhere else on the banner reach the outer clickable and open the
            // background picker.
            AvatarCircle(
                base64 = profile.avatarBase64,
                size = 84.dp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clickable { avatarLauncher.launch("image/*") }
            )
        }

        // Кнопка сброса (аватар + фон) — видна только когда есть что сбрасывать
        if (profile.avatarBase64 != null || profile.backgroundBase64 != null) {
            // Shown while either image is set. One press resets both: the avatar through
            // resetAvatarToDefault and the background by storing null.
            GlassOutlinedButton(
                onClick = {
                    ProfileStore.resetAvatarToDefault()
                    ProfileStore.setBackground(null)
                    refresh()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.account_reset_avatar)) }
        }

        // ===== Имя =====
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_name), color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = nameDraft,
                    onValueChange = { nameDraft = it },
                    modifier = Modifier.weight(1f),
                    colors = whiteOutlinedTextFieldColors()
                )
                // Saving is enabled only for a non-blank draft that differs from the stored name.
                // The draft is saved as typed, so a name with extra leading spaces counts as
                // different and is stored with them.
                val canSave = nameDraft.isNotBlank() && nameDraft != profile.name
                GlassOutlinedButton(
                    onClick = { ProfileStore.setName(nameDraft); refresh() },
                    enabled = canSave
                ) {
                    // The check mark dims together with the button's enabled state, so a disabled
                    // save also looks disabled.
                    Text(
                        "✓",
                        color = if (canSave) Color.White else Color.White.copy(alpha = 0.4f)
                    )
                }
            }
        }

        // ===== Очки Эло =====
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_elo), color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall)
            Text(profile.elo.toString(), color = Color.White, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.account_elo_hint),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )
            // The level button is offered only while the refreshed profile reports levelChosen as
            // false.
            if (!profile.levelChosen) {
                Spacer(Modifier.height(8.dp))
                GlassOutlinedButton(
                    onClick = { showLevelDialog = true },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.account_choose_level)) }
            }
        }

        // ===== История =====
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.account_history),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = stringResource(R.string.account_history_soon),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Placed outside GlassScaffold so the dialog overlays the whole screen. Choosing a level
     * writes the Elo, refreshes and closes; dismissing only closes and changes nothing.
     */
    if (showLevelDialog) {
        LevelPickerDialog(
            onChoose = { elo -> ProfileStore.setStartingElo(elo); refresh(); showLevelDialog = false },
            onDismiss = { showLevelDialog = false }
        )
    }
}

/**
 * Modal list of the SKILL_LEVELS presets. It only reports the picked Elo through onChoose and
 * leaves storing it, and closing itself, to the caller.
 */
@Composable
private fun LevelPickerDialog(onChoose: (Int) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth(0.9f)
                .glass(RoundedCornerShape(uiCornerRadius))
                .border(1.dp, panelBorder, RoundedCornerShape(uiCornerRadius))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(stringResource(R.string.account_level_dialog_title),
                color = Color.White, style = MaterialTheme.typography.titleLarge)
            // Each row is clickable across its full width and passes that level's Elo. The "~"
            // prefix shows the preset as an approximate rating next to its label.
            SKILL_LEVELS.forEach { lvl ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .glass(RoundedCornerShape(uiCornerRadius))
                        .clickable { onChoose(lvl.elo) }
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(stringResource(lvl.labelRes),
                        color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Text("~${lvl.elo}", color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

/**
 * Draws a circular avatar over a semi-transparent green disc with a border. The decoded image
 * fills and crops to the circle. Without an image, a white-tinted default icon is drawn at 55% of
 * the size; for example, 84.dp gives an icon of about 46.2.dp.
 */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on the base64 string, so the same avatar is not decoded again on each recomposition.
    val bitmap = remember(base64) { base64?.let { decodeChatImage(it) } }
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(chessGreen.copy(alpha = 0.6f))
            .border(2.dp, panelBorder, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(size).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // Also used when a stored string does not decode, because bitmap is then null.
            Image(
                painter = painterResource(R.drawable.ic_default_avatar),
                contentDescription = null,
                modifier = Modifier.size(size * 0.55f),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }
    }
}
