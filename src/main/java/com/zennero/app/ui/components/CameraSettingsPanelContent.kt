/*
 * Locks the IP camera settings behind a password screen. CameraSettingsPanel keeps three
 * remembered states: the unlocked flag, the typed password and an error message. While locked, it
 * draws CameraSettingsPanelContent inside a Card and hands it an unlock callback plus the two text
 * states. Typing updates the password and clears the error. The Unlock button runs the callback,
 * which either sets the flag or writes the error text. Once the flag is true, the next composition
 * draws CameraSettingsBody instead of the lock screen.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * IP camera settings behind the admin password or the master PIN. Unlocked is held only by
 * remember, so the password is asked again each time the panel comes back.
 */
@Composable
fun CameraSettingsPanel(viewModel: PosViewModel, uiState: PosUiState) {
    // Unlocked starts false on every fresh composition of the panel, so nothing here keeps the
    // panel open across visits.
    val unlocked = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    // Null means no error to show; the text field's error outline and the red message both key off
    // this being non-null.
    val pinErr = remember { mutableStateOf<String?>(null) }
    if (!unlocked.value) {
        // An empty saved password never unlocks; otherwise the master PIN check decides.
        Card(Modifier.fillMaxWidth()) {
            CameraSettingsPanelContent({
                // Both sides are trimmed before the saved-password comparison, so typing " 1234 "
                // matches a saved "1234". The master PIN check receives the untrimmed input.
                if ((uiState.savedPassword.trim().isNotEmpty() && pin.value.trim() == uiState.savedPassword.trim()) || viewModel.checkMasterPin(pin.value)) unlocked.value = true
                else pinErr.value = "Wrong admin password."
            }, pin, pinErr).invoke(this)
        }
        // The body, and its network search, stays out of composition until unlocked.
        return
    }
    CameraSettingsBody(viewModel)
}

/**
 * A new instance is built on each recomposition and holds no state of its own. It only references
 * the panel's remembered states, so typed text and errors survive recomposition.
 */
private class CameraSettingsPanelContent(private val tryUnlock: () -> Unit, private val pinState: MutableState<String>, private val errorState: MutableState<String?>) {
  @Composable
  fun invoke(cardScope: ColumnScope) = Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text("🔒 IP Cameras", fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
    Text("This page is locked. Enter the admin password or the master key to open it.", color = TextSecondary, fontSize = 12.sp)
    // Each keystroke clears the error, so a wrong-password message disappears as soon as the user
    // starts typing again.
    OutlinedTextField(
      value = pinState.value,
      onValueChange = { pinState.value = it; errorState.value = null },
      modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
      label = { Text("Password") },
      isError = errorState.value != null,
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
      shape = RoundedCornerShape(10.dp),
      singleLine = true,
    )
    // Shown only after a failed unlock and until the next edit.
    errorState.value?.let { Text(it, color = Color(0xFFDC2626), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    Button(onClick = tryUnlock, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Blue)) {
      Text("Unlock")
    }
  }
}
