/*
 * Renders the add/edit branch form, where every field reads and writes a MutableState supplied by
 * the caller, so the caller owns the values and sees each edit at once. Picking a logo file reads
 * its bytes, rejects files over 150,000 bytes, and otherwise stores them as hex in logoHex and
 * clears the error. The preview box rebuilds the logo path only when that hex changes. One
 * showSecrets flag masks both the password and the PIN. The error state, whether set here or by
 * the caller, is shown at the bottom of the form.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.rememberLogoBitmap
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.primaryMaroon

import kotlin.io.readBytes
import kotlin.text.replace
import kotlin.text.take

/**
 * Add/Edit branch dialog body: name fields, logo picker, contact details and the
 * branch's own login credentials (Login ID/Password + a 4-digit PIN).
 */
class BranchDialogContent(
    private val name: MutableState<String>,
    private val nameAr: MutableState<String>,
    private val logoHex: MutableState<String>,
    private val initial: com.zennero.app.data.Branch,
    private val error: MutableState<String?>,
    private val bPhone: MutableState<String>,
    private val bAddress: MutableState<String>,
    private val loginId: MutableState<String>,
    private val password: MutableState<String>,
    private val showSecrets: MutableState<Boolean>,
    private val pin: MutableState<String>,
) {
    /**
     * Declared as the invoke operator, so an instance is called like a composable function; it
     * holds no state of its own beyond the remembered scroll state and logo path.
     */
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.touchVerticalScroll(rememberScrollState())
        ) {
            // Values are stored exactly as typed, with no trimming; only the Login ID and PIN
            // fields change their input before writing it.
            OutlinedTextField(
                value = name.value, onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Branch name *") },
                singleLine = true)
            OutlinedTextField(
                value = nameAr.value, onValueChange = { nameAr.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Arabic name (optional)") },
                singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp))
                        .background(primaryMaroon.copy(alpha = 0.1f))
                        .border(1.dp, primaryMaroon.copy(alpha = 0.3f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Keyed on the hex string, so the path is recomputed only after an upload or
                    // Clear. It is built from initial with only logoHex replaced, which lets an
                    // unsaved logo preview while the other fields of initial stay as they were.
                    val logoPath = remember(logoHex.value) {
                        com.zennero.app.data.BranchLogos.pathFor(initial.copy(logoHex = logoHex.value))
                    }
                    val bmp = rememberLogoBitmap(logoPath)
                    // When rememberLogoBitmap gives no bitmap, the Restaurant icon fills the same
                    // 64dp box instead.
                    if (bmp != null) Image(
                        bitmap = bmp, contentDescription = "Branch logo",
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit
                    )
                    else Icon(Icons.Default.Restaurant, null, modifier = Modifier.size(30.dp), tint = primaryMaroon)
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Branch logo (optional)", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Button(
                            onClick = {
                                com.zennero.app.data.BulkImport.pickImageAsync { file ->
                                    if (file != null) {
                                        // Any failure while reading is caught and its message goes
                                        // into error, so logoHex keeps its previous value.
                                        try {
                                            val bytes = file.readBytes()
                                            // The limit is on raw file bytes. For example, a
                                            // 150,001-byte file only sets the error, while a
                                            // 120,000-byte file is stored as hex. The error is
                                            // cleared only on a successful load.
                                            if (bytes.size > 150_000) error.value = "Logo is too large (max 150 KB)."
                                            else { logoHex.value = com.zennero.app.data.BranchLogos.bytesToHex(bytes); error.value = null }
                                        } catch (e: Exception) { error.value = "Could not load logo: ${e.message}" }
                                    }
                                }
                            },
                            shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
                        ) { Text(if (logoHex.value.isBlank()) "Upload logo" else "Change logo", fontSize = 12.sp) }
                        // Clearing sets an empty string, which relabels the button "Upload logo",
                        // hides this Clear button, and falls back to the main store logo.
                        if (logoHex.value.isNotBlank()) TextButton(onClick = { logoHex.value = "" }) { Text("Clear") }
                    }
                    Text("Blank = uses the main store logo", fontSize = 10.sp, color = Color.Gray)
                }
            }
            OutlinedTextField(
                value = bPhone.value, onValueChange = { bPhone.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Branch phone (optional)") },
                singleLine = true)
            // Not single-line, so a long address can wrap over several lines.
            OutlinedTextField(
                value = bAddress.value, onValueChange = { bAddress.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Branch address (optional)") })
            // Spaces are stripped from the Login ID as it is typed.
            OutlinedTextField(
                value = loginId.value, onValueChange = { loginId.value = it.replace(" ", "") },
                modifier = Modifier.fillMaxWidth(), label = { Text("Login ID *") },
                singleLine = true)
            // Masked unless showSecrets is true; the toggle for that flag sits on the PIN field
            // below and affects both fields together.
            OutlinedTextField(
                value = password.value, onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Password *") },
                singleLine = true,
                visualTransformation = if (showSecrets.value) VisualTransformation.None else PasswordVisualTransformation())
            // Non-digits are dropped first and the result is then cut to four characters. For
            // example, "12a345" becomes "1234". Fewer than four digits are still accepted here.
            OutlinedTextField(
                value = pin.value, onValueChange = { pin.value = it.filter { c -> c.isDigit() }.take(4) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Owner PIN (4 digits) *") },
                trailingIcon = {
                    IconButton(onClick = { showSecrets.value = !showSecrets.value }) {
                        // Shows VisibilityOff while secrets are revealed and Visibility while they
                        // are masked.
                        Icon(
                            if (showSecrets.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            null
                        )
                    }
                },
                singleLine = true,
                visualTransformation = if (showSecrets.value) VisualTransformation.None else PasswordVisualTransformation())
            Text(
                "The branch signs in with this Login ID and Password on its own device, then adds its own waiters.",
                fontSize = 11.sp, color = Color.Gray,
            )
            // Rendered only while error holds a message, so setting it back to null removes the
            // line.
            error.value?.let { Text(it, color = Color(0xFFDC2626), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
