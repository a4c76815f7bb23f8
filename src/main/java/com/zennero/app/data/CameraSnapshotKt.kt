/*
 * Decides from an error's text whether a mailbox is permanently unusable, and lets BossMail send a
 * test through the saved report channels. The test reads the camera settings and does its network
 * work on a daemon thread, so the caller is not blocked. It reports the outcome as text through
 * the done callback.
 */
package com.zennero.app.data

/** True when the error means the mailbox will never take any more mail. */
fun isPermanentMailError(e: Exception): Boolean {
    val m = (e.message ?: "").lowercase()
    // Matching uses substrings of the lowercased message, so any message that contains 550, even
    // inside a longer number, counts as permanent.
    return "suspended" in m || "550" in m || "rejected" in m || "blocked" in m
}

/** Sends a test message to the saved Telegram chats / report e-mail. */
fun BossMail.sendTest(email: String, shop: String, done: (String) -> Unit) {
    // A failed settings load is handled like having no settings at all, which leads to the message
    // below.
    val cfg = try { CameraSettingsStore.load() } catch (e: Exception) { null }
    val to = cfg?.mail?.recipients ?: emptyList()
    val hasTg = TelegramRoutes.targets(cfg?.mail).isNotEmpty()
    if (!hasTg && to.isEmpty()) {
        done("No Telegram or report e-mail set. Add one first.")
        return
    }
    // done is called from this background thread, not from the caller's thread.
    Thread {
        val lines = mutableListOf<String>()
        // When any Telegram target exists, only Telegram is tested and the e-mail branch is
        // skipped; each target is tried on its own, so one failure does not stop the rest.
        if (hasTg) {
            // Real send to every saved Telegram destination.
            for (t in TelegramRoutes.targets(cfg?.mail)) {
                try {
                    TelegramBot.sendText(t.token, t.chat,
                        "✅ Test from your POS ($shop). Reports will arrive here.")
                    SendLog.add("telegram", "Test message", true, "Telegram ID ${t.chat}")
                    lines += "✅ Test message sent to Telegram (ID ${t.chat})."
                } catch (e: Exception) {
                    SendLog.add("telegram", "Test message", false, e.message ?: "")
                    lines += "⚠️ Telegram test failed (ID ${t.chat}): ${e.message}"
                }
            }
            // The results for all targets are joined and reported in a single done call.
            done(lines.joinToString("\n"))
            return@Thread
        }
        try {
            // The second argument is android when AppPaths.dataRoot is set, and pc otherwise.
            ServerMail.sendDocuments(
                email, if (AppPaths.dataRoot != null) "android" else "pc", to, "$shop · test e-mail",
                "Test e-mail from RPOS.",
                listOf("test.txt" to ("This is a test from your POS ($shop). " +
                        "If you can read it, the reports will reach this address.").toByteArray(Charsets.UTF_8))
            )
            SendLog.add("email", "Test e-mail", true, to.joinToString())
            done("✅ Test e-mail sent to ${to.joinToString()}. Check the inbox (and the spam folder).")
        } catch (e: Exception) {
            HealthLog.error("Test mail: ${e.message}")
            // A leading SERVER_OLD: is removed from the message before it is logged and shown.
            SendLog.add("email", "Test e-mail", false, e.message?.removePrefix("SERVER_OLD: ") ?: "")
            done("⚠️ Could not send: ${e.message?.removePrefix("SERVER_OLD: ")}")
        }
    }.apply { isDaemon = true }.start()
}
