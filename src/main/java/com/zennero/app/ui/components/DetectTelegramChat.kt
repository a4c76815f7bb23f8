/*
 * Fills in the bot and chat names, passes the detected chat ID back through onChange, and returns
 * a status line for the UI.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState

import com.zennero.app.data.MailSettings
import com.zennero.app.data.TelegramBot

internal suspend fun detectTelegramChat(mail: MailSettings, onChange: (MailSettings) -> Unit, botName: MutableState<String>, chatName: MutableState<String>): String {
  botName.value = TelegramBot.botName(mail.botToken)
  val (chatId, name) = TelegramBot.detectChat(mail.botToken)
  // Only chatId is replaced in the copy, and the returned text asks the user to save.
  onChange(mail.copy(chatId = chatId))
  chatName.value = name
  return "✅ Found $name (ID $chatId). Press Save camera settings."
}
