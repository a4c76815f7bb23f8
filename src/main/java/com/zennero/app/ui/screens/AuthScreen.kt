package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.AuthMode
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.AppBackground
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosViewModel

/**
 * Shown while signed out: one card with the error line (tap to dismiss) and the form of the
 * current auth mode.
 */
@Composable
fun AuthScreen(viewModel: PosViewModel) {
    val uiState = viewModel.uiState.collectAsState()
    val lang = uiState.value.currentLanguage
    Box(
        modifier = Modifier.fillMaxSize().background(AppBackground),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.widthIn(max = 460.dp).padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface)
        ) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (uiState.value.authErrorMessage != null) {
                    Column(modifier = Modifier.clickable { viewModel.clearAuthError() }) {
                        AuthErrorBlock(uiState)
                    }
                }
                AuthFormBlock(LocalScreenInfo.current.isShort, viewModel, lang, uiState)
            }
        }
    }
}

@Composable
internal fun PinLoginContent(viewModel: PosViewModel, pinInput: String, lang: String) {
    val state = viewModel.uiState.collectAsState().value
    AuthTitle(Localization.get("Enter PIN", lang), "${state.restaurantName} - ${state.branchName}")
    // One dot per digit; onPinKeyPress submits the PIN by itself at the fourth digit.
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        repeat(4) { i ->
            Box(
                Modifier.size(16.dp).clip(CircleShape)
                    .background(if (i < pinInput.length) primaryMaroon else borderLight)
            )
        }
    }
    listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("CLEAR", "0", "BACK")).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            row.forEach { key ->
                OutlinedButton(
                    onClick = { viewModel.onPinKeyPress(key) },
                    modifier = Modifier.size(width = 84.dp, height = 56.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(
                        when (key) {
                            "CLEAR" -> Localization.get("Clear", lang)
                            "BACK" -> "⌫"
                            else -> key
                        },
                        color = textPrimary,
                        fontSize = if (key.length == 1) 22.sp else 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
    AuthLink(Localization.get("Login with Email & Password", lang)) { viewModel.switchAuthMode(AuthMode.LOGIN_PASSWORD) }
}

@Composable
internal fun PasswordLoginContent(viewModel: PosViewModel, lang: String) {
    // The id is an owner email or a branch login id; loginWithPassword tries the branch logins
    // when the owner login fails.
    val knownIds = remember { viewModel.knownLoginIds() }
    val loginId = remember { mutableStateOf(knownIds.firstOrNull() ?: "") }
    val password = remember { mutableStateOf("") }
    AuthTitle(Localization.get("Store Login", lang), Localization.get("Email or branch login ID", lang))
    AuthTextField(loginId, Localization.get("Email / Login ID", lang), KeyboardType.Email)
    if (knownIds.size > 1) {
        Column(modifier = Modifier.fillMaxWidth()) {
            knownIds.filter { it != loginId.value }.forEach { id ->
                Text(
                    id,
                    modifier = Modifier.fillMaxWidth().clickable { loginId.value = id }.padding(vertical = 4.dp),
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }
    }
    AuthTextField(password, Localization.get("Password", lang), KeyboardType.Password, hidden = true)
    AuthButton(Localization.get("Login", lang)) { viewModel.loginWithPassword(loginId.value, password.value) }
    AuthLink(Localization.get("Forgot Password?", lang)) { viewModel.switchAuthMode(AuthMode.FORGOT_PASSWORD) }
    AuthLink(Localization.get("Register New Store", lang)) { viewModel.switchAuthMode(AuthMode.REGISTER) }
    AuthLink(Localization.get("Back to PIN Login", lang)) { viewModel.switchAuthMode(AuthMode.LOGIN_PIN) }
}

@Composable
internal fun RegisterContent(viewModel: PosViewModel, lang: String) {
    val brandName = remember { mutableStateOf("") }
    val branchName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    AuthTitle(Localization.get("Register New Store", lang), Localization.get("Create the store account", lang))
    AuthTextField(brandName, Localization.get("Restaurant Name", lang))
    AuthTextField(branchName, Localization.get("Branch Name", lang))
    RegisterEmailField(email, Modifier.fillMaxWidth())
    RegisterPasswordField(password, Modifier.fillMaxWidth())
    AuthPinField(pin, lang)
    AuthButton(Localization.get("Register Store", lang)) {
        viewModel.registerStore(brandName.value.trim(), branchName.value.trim(), email.value.trim(), password.value, pin.value)
    }
    AuthLink(Localization.get("Already have an account? Login", lang)) { viewModel.switchAuthMode(AuthMode.LOGIN_PASSWORD) }
}

@Composable
internal fun ForgotPasswordContent(viewModel: PosViewModel, lang: String) {
    val email = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    AuthTitle(Localization.get("Reset Password", lang), Localization.get("Enter the store email and the store PIN", lang))
    AuthTextField(email, Localization.get("Email", lang), KeyboardType.Email)
    AuthPinField(pin, lang)
    AuthTextField(newPassword, Localization.get("New Password", lang), KeyboardType.Password, hidden = true)
    AuthButton(Localization.get("Reset Password", lang)) { viewModel.resetPassword(email.value, pin.value, newPassword.value) }
    AuthLink(Localization.get("Back to Login", lang)) { viewModel.switchAuthMode(AuthMode.LOGIN_PASSWORD) }
}

/** First run: registerStore sets the store up (and marks the setup complete). */
@Composable
internal fun SetupWizardContent(viewModel: PosViewModel, lang: String) {
    val brandName = remember { mutableStateOf("") }
    val branchName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    AuthTitle(Localization.get("Welcome! Set up your store", lang), Localization.get("Store details for this device", lang))
    AuthTextField(brandName, Localization.get("Restaurant Name", lang))
    AuthTextField(branchName, Localization.get("Branch Name", lang))
    AuthTextField(email, Localization.get("Email", lang), KeyboardType.Email)
    SetupWizardPasswordField(password, Modifier.fillMaxWidth())
    AuthPinField(pin, lang)
    AuthButton(Localization.get("Start", lang)) {
        viewModel.registerStore(brandName.value.trim(), branchName.value.trim(), email.value.trim(), password.value, pin.value)
    }
    AuthLink(Localization.get("Already have a store account? Login", lang)) { viewModel.switchAuthMode(AuthMode.LOGIN_PASSWORD) }
}

@Composable
private fun AuthTitle(title: String, subtitle: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = primaryMaroon, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(subtitle, color = textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun AuthTextField(
    text: MutableState<String>,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    hidden: Boolean = false
) {
    OutlinedTextField(
        value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
    )
}

/** The 4-digit store PIN: digits only, at most four. */
@Composable
private fun AuthPinField(pin: MutableState<String>, lang: String) {
    OutlinedTextField(
        value = pin.value, onValueChange = { pin.value = it.filter { c -> c.isDigit() }.take(4) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(Localization.get("Store PIN (4 digits)", lang)) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        visualTransformation = PasswordVisualTransformation(),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
    )
}

@Composable
private fun AuthButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
    ) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun AuthLink(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, color = primaryMaroon, fontSize = 13.sp)
    }
}
