package com.zennero.app.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Takes a snapshot from every enabled camera when a button is pressed, keeps the photos
 * locally for a week and sends them via Telegram and/or e-mail when configured.
 *
 * Runs off the calling thread and never throws into the caller; problems go to the
 * health log.
 */
object OrderPhotos {

    private val lock = Any()

    private fun dir(): File = File(AppPaths.dataDir("order-photos"), "")

    fun capture(
        email: String,
        action: String,
        orderId: String,
        source: String,
        total: String,
        staff: String,
        items: String,
        shop: String,
    ) {
        // If the camera settings cannot be read, nothing is captured and nothing is logged.
        val cfg = try { CameraSettingsStore.load() } catch (_: Exception) { return }
        if (!cfg.enabled || cfg.cameras.isEmpty()) return
        if (cfg.cameras.none { it.enabled }) return
        // This is a daemon thread, so it does not keep the process alive, and retries still
        // pending at exit are dropped.
        Thread {
            try {
                val takenAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
                val shots = ArrayList<Pair<String, ByteArray>>()
                // One snapshot per ENABLED camera, each in its own attempt: a single offline
                // camera must not cost the shop the photos of the others. Failures are
                // logged to the health log.
                val enabled = cfg.cameras.filter { it.enabled }
                for (camera in enabled) {
                    try {
                        val data = CameraSnapshot.fetch(camera)
                        // For example, action "Open drawer!" becomes tag "Open-drawer".
                        val tag = action.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-')
                        // Drawer openings carry no order id.
                        val ref = orderId.replace(Regex("[^A-Za-z0-9_-]"), "").ifBlank { "drawer" }
                        // Millis modulo 100000 adds a five-digit stamp, e.g.
                        // "A12_Open-drawer_48213_Front_door.jpg".
                        val name = "${ref}_${tag}_${System.currentTimeMillis() % 100000}_${camera.name.replace(Regex("[^A-Za-z0-9_-]"), "_")}.jpg"
                        shots.add(name to data)
                        // The photo is saved before any delivery, so it stays on disk whatever
                        // sending does.
                        saveLocal(name, data)
                    } catch (e: Exception) {
                        HealthLog.error("Camera ${camera.name}: ${e.message}")
                    }
                }
                if (shots.isEmpty()) return@Thread
                // Nowhere to deliver the photos: they stay local, and the log says why.
                if (!cfg.mail.ready) {
                    HealthLog.error("Order photos saved, but no e-mail address is set and Telegram is not connected (Settings > IP Cameras > Send Message / Telegram).")
                    return@Thread
                }
                val body = """$shop
Button pressed: $action
${if (orderId.isBlank()) "" else "Order $orderId · $source\n"}Total: $total
Time: $takenAt
By: $staff

Items:
$items"""
                val subject = "$shop · $action" +
                    (if (orderId.isBlank()) "" else " · order $orderId") +
                    " · $total"
                val tgApplies = cfg.mail.telegramReady
                if (tgApplies) {
                    var lastTg: Exception? = null
                    // Up to three tries; after each failure it waits 5, 10, then 15 seconds.
                    for (i in 0 until 3) {
                        try {
                            TelegramBot.send(cfg.mail.botToken, cfg.mail.chatId, "$subject\n\n$body", shots)
                            lastTg = null // a marker: the photo got out already
                            break
                        } catch (e: Exception) {
                            lastTg = e; Thread.sleep(5_000L * (i + 1))
                        }
                    }
                    lastTg?.let { HealthLog.error("Order photo Telegram failed: ${it.message}") }
                }
                // Mail is tried whether or not Telegram succeeded; failures wait 20, 40, then 60
                // seconds.
                if (cfg.mail.recipients.isNotEmpty()) {
                    var lastErr: Exception? = null
                    var sent = false
                    for (i in 0 until 3) {
                        try {
                            ServerMail.send(email, if (AppPaths.dataRoot != null) "android" else "pc", cfg.mail.recipients, subject, body, shots)
                            sent = true; lastErr = null; break
                        } catch (e: Exception) { lastErr = e; Thread.sleep(20_000L * (i + 1)) }
                    }
                    if (!sent) HealthLog.error("Order photo mail failed: ${lastErr?.message}")
                }
            } catch (e: Exception) {
                HealthLog.error("Order photos: ${e.message}")
            }
        }.apply { isDaemon = true }.start()
    }

    private fun saveLocal(name: String, data: ByteArray) {
        // Capture threads can overlap, and the lock keeps their writing and pruning from
        // interleaving.
        synchronized(lock) {
            val d = dir().apply { mkdirs() }
            File(d, name).writeBytes(data)
            // Seven days is 604,800,000 ms. The file just written is newer than the cutoff, so
            // pruning never removes it.
            val cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000
            d.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
        }
    }
}
