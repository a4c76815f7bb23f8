/*
 * Refreshes the shown bot name, sends a fixed test text to the configured chat ID, then returns a
 * success line.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState

import com.zennero.app.data.MailSettings
import com.zennero.app.data.TelegramBot

internal suspend fun sendTelegramTest(mail: MailSettings, botName: MutableState<String>): String {
  botName.value = TelegramBot.botName(mail.botToken)
  TelegramBot.sendText(mail.botToken, mail.chatId, "✅ RPOS test message. Order pictures from your shop will arrive here.")
  return "✅ Test message sent to Telegram."
}
