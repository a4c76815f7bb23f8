/*
 * Renders the Telegram part of a settings card, where the bot token and chat ID fields edit the
 * given MailSettings only through onChange, producing a new copy each time. Status lives in
 * MutableState holders owned by the caller: busy, message and ok drive the progress bar and result
 * text, and botName and chatName drive the labels under each field. Both action buttons pass run
 * the scope, those holders, a status text and a suspend lambda wrapping findTelegramId or
 * sendTestMessage, which receive the label holders and can write them. Nothing here persists the
 * edited settings.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.MailSettings
import com.zennero.app.ui.theme.TextSecondary

import kotlinx.coroutines.CoroutineScope

/**
 * The busy, message, ok, botName and chatName holders are read during composition, so writes from
 * run or the suspend helpers update this card.
 */
@Composable
internal fun TelegramCardContent(
    settings: MailSettings,
    onChange: (MailSettings) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    ok: MutableState<Boolean>,
    botName: MutableState<String>,
    chatName: MutableState<String>,
    scope: CoroutineScope,
    run: (
        CoroutineScope,
        MutableState<Boolean>,
        MutableState<String?>,
        MutableState<Boolean>,
        String,
        suspend () -> String
    ) -> Unit,
    findTelegramId: suspend (
        MailSettings,
        (MailSettings) -> Unit,
        MutableState<String>,
        MutableState<String>
    ) -> String,
    sendTestMessage: suspend (MailSettings, MutableState<String>) -> String
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "✈️ Send the pictures to Telegram",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Sent straight from this app to your own Telegram bot, nothing on the RPOS server.\n" +
                "1. In Telegram open @BotFather, send /newbot, choose a name and copy the token it gives you.\n" +
                "2. Paste the token below, open your new bot in Telegram and press Start.\n" +
                "3. Press Find my Telegram ID, then Save camera settings.",
            color = TextSecondary,
            fontSize = 12.sp
        )

        // Each keystroke trims the token before storing it, so pasted whitespace never reaches
        // settings. Clearing botName hides a bot label that no longer matches the edited token.
        OutlinedTextField(
            value = settings.botToken,
            onValueChange = {
                onChange(settings.copy(botToken = it.trim()))
                botName.value = ""
            },
            label = { Text("Bot token") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth()
        )
        // The label appears only for a non-blank name, so an empty botName is the hidden state.
        botName.value.takeIf { it.isNotBlank() }?.let {
            Text("🤖 Bot: @$it", color = Color(0xFF047857), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        // The number keyboard is only an input hint; chatId stays a String and accepts any text
        // apart from trimming. Editing it clears chatName for the same reason the token field
        // clears botName.
        OutlinedTextField(
            value = settings.chatId,
            onValueChange = {
                onChange(settings.copy(chatId = it.trim()))
                chatName.value = ""
            },
            label = { Text("Chat ID") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth()
        )
        chatName.value.takeIf { it.isNotBlank() }?.let {
            Text("👤 $it", color = Color(0xFF047857), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Enabled only when no job is running and a token exists, since the lookup needs the
            // token but not a chat ID.
            Button(
                onClick = {
                    run(scope, busy, message, ok, "Looking for your Telegram account…") {
                        // The lambda uses the settings captured in this composition, and onChange
                        // is passed along so findTelegramId can write updated settings back.
                        findTelegramId(settings, onChange, botName, chatName)
                    }
                },
                enabled = !busy.value && settings.botToken.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Blue)
            ) { Text("Find my Telegram ID", fontSize = 12.sp) }
            // Gated by settings.telegramReady rather than the token alone, so this button can stay
            // disabled while Find is enabled.
            OutlinedButton(
                onClick = {
                    run(scope, busy, message, ok, "Sending a test message…") {
                        sendTestMessage(settings, botName)
                    }
                },
                enabled = !busy.value && settings.telegramReady,
                shape = RoundedCornerShape(8.dp)
            ) { Text("Send test", fontSize = 12.sp) }
            // Shown when either field holds text. Remove clears both fields and labels only in the
            // edited copy, and sets ok so its notice renders green; the saved settings change only
            // after the user saves.
            if (settings.botToken.isNotBlank() || settings.chatId.isNotBlank()) {
                OutlinedButton(
                    onClick = {
                        onChange(settings.copy(botToken = "", chatId = ""))
                        botName.value = ""; chatName.value = ""
                        message.value = "Telegram removed. Press Save camera settings."
                        ok.value = true
                    },
                    enabled = !busy.value,
                    shape = RoundedCornerShape(8.dp)
                ) { Text("Remove", fontSize = 12.sp) }
            }
        }
        // The bar shows while busy is true; that flag also disables every button above.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Blue)
        // The message persists until something overwrites it, and ok picks its colour: green when
        // true, red otherwise.
        message.value?.let { msg ->
            Text(msg, color = if (ok.value) Color(0xFF047857) else Color(0xFFDC2626), fontSize = 13.sp,
                fontWeight = FontWeight.Bold)
        }
    }
}
