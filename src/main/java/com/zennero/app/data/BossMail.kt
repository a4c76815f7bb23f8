/*
 * Delivers a generated PDF report in the background. It reads the saved settings for Telegram
 * targets and report recipients, tries each Telegram target, then uses the Telegram outcome to
 * decide whether the report addresses still need an e-mail. Both channels retry with growing
 * pauses. Each outcome goes to SendLog, and failures also go to HealthLog. Everything is reported
 * back through a single callback message.
 */
package com.zennero.app.data

import java.io.File

object BossMail {

    /**
     * Sends the generated PDF to every Telegram target and e-mails it to the report addresses.
     * [done] gets one human-readable line per channel describing what happened.
     */
    fun sendPdf(
        email: String,
        shop: String,
        subject: String,
        text: String,
        pdfPath: String,
        extraTo: List<String> = emptyList(),
        done: (String) -> Unit
    ) {
        // A settings load failure is treated like missing settings rather than aborting the send.
        val cfg = try { CameraSettingsStore.load() } catch (_: Exception) { null }
        val routes = TelegramRoutes.targets(cfg?.mail)
        val tg = routes.isNotEmpty()
        val bossEmails = cfg?.mail?.recipients ?: emptyList()

        // Extra addresses (anything containing "@") are only used when no main copy route is set.
        val emailSeparately = if (TelegramRoutes.mainCopy() != null) emptyList<String>() else extraTo.filter { it.contains("@") }
        // This early return calls done on the caller's thread, while every other outcome reaches
        // done on the background thread, so the callback must not rely on either thread.
        if (!tg && bossEmails.isEmpty() && emailSeparately.isEmpty()) {
            done("No Telegram or report e-mail set. Add one in Settings > IP Cameras > Telegram (or Send Message for an e-mail)."); return
        }
        Thread {
            try {
                // The file is read once and the same bytes go to every Telegram target and to the
                // e-mail; a missing or unreadable file lands in the outer catch.
                val file = File(pdfPath)
                val bytes = file.readBytes()
                val parts = mutableListOf<String>()
                // Set as soon as any single target succeeds, which is enough to suppress the
                // report e-mails.
                var telegramOk = false
                for (t in routes) {
                    // Up to 3 attempts with a short backoff between them.
                    var err: Exception? = null
                    // Pauses grow with the attempt: 5 s after the first failure, 10 s after the
                    // second and none after the third, so a dead target costs about 15 s.
                    for (attempt in 0..2) {
                        try {
                            TelegramBot.sendDocument(t.token, t.chat, "$shop · $subject\n\n$text", file.name, bytes)
                            err = null; break
                        } catch (e: Exception) { err = e; if (attempt < 2) Thread.sleep(5000L * (attempt + 1)) }
                    }
                    // After a successful break err is null; after three failures it holds the last
                    // exception.
                    if (err == null) { SendLog.add("telegram", subject, true, "Telegram ID ${t.chat}"); parts.add("✈️ $subject sent to Telegram (PDF attached)."); telegramOk = true }
                    else { HealthLog.error("Telegram report '$subject' failed: ${err.message}"); SendLog.add("telegram", subject, false, err.message ?: ""); parts.add("⚠️ Telegram failed: ${err.message}") }
                }
                // The report e-mails are skipped once Telegram got through; the extra addresses
                // are always e-mailed.
                val combo = (if (tg && telegramOk) emptyList() else bossEmails) + emailSeparately
                // distinct keeps first occurrences, so report addresses come ahead of the extra
                // ones and extras are the first to be dropped beyond five.
                val recipients = combo.distinct().take(5) // at most 5 addresses
                if (recipients.isNotEmpty()) {
                    var ok = false; var lastErr: Exception? = null
                    for (attempt in 0..2) {
                        try {
                            // The second argument tells the server the sending platform: "android"
                            // when AppPaths.dataRoot is set, otherwise "pc".
                            ServerMail.sendDocuments(email, if (AppPaths.dataRoot != null) "android" else "pc", recipients, "$shop · $subject", text, listOf(file.name to bytes)); ok = true; break
                        } catch (e: Exception) {
                            lastErr = e
                            // An outdated server or a permanent mail error would fail the same way
                            // again, so those are not retried.
                            val sv = e.message?.startsWith("SERVER_OLD") == true
                            if (sv || isPermanentMailError(e)) break
                            // Waits 15 s and then 30 s, so a transient failure gives up after
                            // about 45 s.
                            if (attempt < 2) Thread.sleep(15000L * (attempt + 1))
                        }
                    }
                    if (ok) {
                        SendLog.add("email", subject, true, recipients.joinToString()); parts.add("📧 $subject sent to ${recipients.joinToString()} (PDF attached).")
                    } else {
                        // The SERVER_OLD prefix is removed so the logged and shown reason starts
                        // with the server's own message.
                        HealthLog.error("Boss mail '$subject' failed: ${lastErr?.message}"); val r = (lastErr?.message ?: "").removePrefix("SERVER_OLD: "); SendLog.add("email", subject, false, r)
                        val lr = r.lowercase()
                        // A hosting suspension can't be fixed in-app — say plainly it's the hosting account.
                        val suspended = lr.contains("suspended")
                        parts.add(
                            if (suspended) "⚠️ The mail server (hosting) has suspended outgoing mail, so the report was not e-mailed. Ask the hosting company to lift it. $r"
                            else "⚠️ Could not e-mail the boss: $r"
                        )
                    }
                }
                done(parts.joinToString("\n"))
            } catch (e: Exception) {
                // Reached when the PDF can't be read or anything outside the retry loops throws;
                // the failure is filed under telegram whenever a Telegram target exists.
                HealthLog.error("Boss report '$subject': ${e.message}"); SendLog.add(if (tg) "telegram" else "email", subject, false, e.message ?: "")
                done("⚠️ Could not send the report: ${e.message}")
            }
        }.apply { isDaemon = true }.start()
    }
}
