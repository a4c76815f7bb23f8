package com.zennero.app.data

/**
 * Where to send end-of-day reports (up to 3 recipients) and via which
 * Telegram bot/chat. Either sending method is enough to be ready.
 */
data class MailSettings(
    val to: String = "",
    val botToken: String = "",
    val chatId: String = ""
) {
    /** Parsed, capped list of valid-looking recipient addresses. */
    val recipients: List<String>
        get() = to.split(',', ';', ' ', '\n')
            .map { it.trim() }
            .filter { it.contains("@") && it.length > 4 }
            .take(3)

    val telegramReady: Boolean get() = botToken.isNotBlank() && chatId.isNotBlank()

    val ready: Boolean get() = recipients.isNotEmpty() || telegramReady
}
