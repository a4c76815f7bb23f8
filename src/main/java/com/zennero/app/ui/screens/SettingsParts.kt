/*
 * Small building blocks of the settings screen that its sections share: a switch tile, a switch
 * row with an icon, a pair of fields side by side, a time field, the live shop clock and the logo
 * upload buttons.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.AppPaths
import com.zennero.app.data.BulkImport
import com.zennero.app.model.BusinessDay
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay

/** A bordered tile: icon, label and a switch; a tap anywhere on it reports the flip to [onChange]. */
@Composable
internal fun SwitchTile(
    label: String,
    checked: Boolean,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onChange: (Boolean) -> Unit
) {
    Row(
        modifier = modifier
            .background(CardSurface, RoundedCornerShape(10.dp))
            .border(1.dp, BorderLight, RoundedCornerShape(10.dp))
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = PrimaryMaroon)
        Spacer(Modifier.width(8.dp))
        Text(label, modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A row of icon, title (and a grey subtitle when not blank) and a switch; a tap on it flips it. */
@Composable
internal fun IconSwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = PrimaryMaroon)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) Text(subtitle, fontSize = 11.sp, color = Color.Gray)
        }
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Two fields side by side in the caller's column; [content] gets the modifier each field takes. */
@Composable
internal fun FieldPair(content: @Composable (Modifier) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        content(Modifier.weight(1f))
    }
}

/** The contact phone and e-mail fields of the profile, for a [FieldPair]. */
internal fun contactEmailFieldsContent(
    contactPhone: MutableState<String>,
    emailAddress: MutableState<String>
): @Composable (Modifier) -> Unit = { fm ->
    OutlinedTextField(
        value = contactPhone.value,
        onValueChange = { contactPhone.value = it },
        modifier = fm,
        label = { Text("Contact Phone") },
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
    )
    OutlinedTextField(
        value = emailAddress.value,
        onValueChange = { emailAddress.value = it },
        modifier = fm,
        label = { Text("Email Address") },
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
    )
}

/** Trailing icon of a password field: the eye button that shows or hides the password. */
internal fun passwordVisibilityIcon(isPasswordVisible: MutableState<Boolean>): @Composable () -> Unit =
    { PasswordVisibilityToggle(isPasswordVisible)() }

/**
 * A time of day typed as "HH:MM" (24 hours). [onChange] gets hour and minute each time the text
 * reads as a valid time; other text stays in the field only.
 */
@Composable
internal fun TimeField(label: String, hour: Int, minute: Int, enabled: Boolean, onChange: (Int, Int) -> Unit) {
    var text by remember(hour, minute) { mutableStateOf(String.format(Locale.ENGLISH, "%02d:%02d", hour, minute)) }
    OutlinedTextField(
        value = text,
        onValueChange = { v ->
            text = v
            val parts = v.split(":")
            val h = parts.getOrNull(0)?.trim()?.toIntOrNull()
            val m = parts.getOrNull(1)?.trim()?.toIntOrNull()
            if (parts.size == 2 && h != null && m != null && h in 0..23 && m in 0..59) onChange(h, m)
        },
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        modifier = Modifier.width(130.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
    )
}

/** Whether the shop is open now and how long until it closes or opens, ticking every second. */
@Composable
internal fun ShopTimerLive(openMin: Int, dutyMin: Int) {
    val now by produceState(System.currentTimeMillis(), openMin, dutyMin) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1000)
        }
    }
    val (open, leftMs) = BusinessDay.shopClock(openMin, dutyMin, now)
    val left = leftMs / 1000
    val hms = String.format(Locale.ENGLISH, "%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
    Text(
        if (open) "🟢 Open now · closes in $hms" else "🔴 Closed now · opens in $hms",
        fontSize = 13.sp, fontWeight = FontWeight.Bold,
        color = if (open) Color(0xFF15803D) else Color(0xFFDC2626)
    )
}

/**
 * Upload (or change) and remove buttons for the store logo. The picked image is copied into the
 * app's logo folder and that copy's path saved.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.LogoUploadActions(
    viewModel: PosViewModel,
    logoImagePath: String?,
    notificationMsg: MutableState<String?>
) {
    Button(
        onClick = {
            BulkImport.pickImageAsync { src ->
                if (src == null) return@pickImageAsync
                try {
                    val ext = src.extension.lowercase().ifBlank { "png" }
                    val dir = AppPaths.dataDir("logo")
                    val dest = File(dir, "logo_${System.currentTimeMillis()}.$ext")
                    src.copyTo(dest, overwrite = true)
                    viewModel.updateLogoImagePath(dest.absolutePath)
                    dir.listFiles()?.filter { it.name.startsWith("logo_") && it != dest }?.forEach { it.delete() }
                } catch (e: Exception) {
                    notificationMsg.value = "Could not use that image: ${e.message}"
                }
            }
        },
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
    ) { Text(if (logoImagePath == null) "Upload Logo" else "Change Logo", fontSize = 12.sp) }
    if (logoImagePath != null) {
        OutlinedButton(
            onClick = { viewModel.updateLogoImagePath(null) },
            shape = RoundedCornerShape(8.dp)
        ) { Text("Remove Logo", fontSize = 12.sp, color = TextSecondary) }
    }
}

/** A settings card's heading and grey description, for cards whose own heading is not kept. */
@Composable
internal fun ColumnScope.SettingsCardHeader(title: String, description: String) {
    Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    if (description.isNotBlank()) Text(description, fontSize = 12.sp, color = Color.Gray)
}
