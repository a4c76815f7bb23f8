/*
 * Builds the list of bot token and chat pairs that messages go to. It combines this device's own
 * settings with a copy read from the stored config under "mainTg". It also produces the string
 * this device publishes as that copy, using the same "t" and "c" keys.
 */
package com.zennero.app.data

import org.json.JSONObject

/**
 * Telegram routing: [targets] = own bot (if set) + the main bot copy stored in the
 * config under "mainTg", without duplicates.
 */
object TelegramRoutes {

    data class Target(val token: String, val chat: String)

    fun mainCopy(): Target? = try {
        /**
         * A missing mainTg entry becomes an empty string, which JSONObject rejects, so the catch
         * returns null. A copy that lacks either the token or the chat also gives null.
         */
        val o = JSONObject((LocalStore.loadConfig()["mainTg"] as String?) ?: "")
        Target(o.optString("t"), o.optString("c")).takeIf { it.token.isNotBlank() && it.chat.isNotBlank() }
    } catch (_: Exception) { null }

    /** Targets for ordinary destinations: own bot + main (dedup). */
    fun targets(own: MailSettings?): List<Target> {
        val set = mutableListOf<Target>()
        if (own?.telegramReady == true) set.add(Target(own.botToken, own.chatId))
        // The main copy is added only when no existing target has the same token and chat, so a
        // shared bot appears once.
        mainCopy()?.let { m -> if (set.none { it.token == m.token && it.chat == m.chat }) set.add(m) }
        return set
    }

    /** This device's copy payload to publish into the config (empty when no bot). */
    fun publish(own: MailSettings?): String =
        if (own?.telegramReady == true)
            JSONObject().put("t", own.botToken).put("c", own.chatId).toString()
        else ""
}
