package com.zennero.app.data

import java.io.File
import java.net.URI
import java.net.URLEncoder

/** WhatsApp sharing helpers. */
object WhatsApp {
    /** Digits-only international format; [countryCode] is prepended to local numbers. */
    fun normalizePhone(raw: String, countryCode: String): String {
        // A leading "+" or "00" marks the number as already international, so no country code is
        // added.
        val hasPlus = raw.trim().startsWith("+") || raw.trim().startsWith("00")
        val digits = raw.filter { it.isDigit() }.removePrefix("00")
        val cc = countryCode.filter { it.isDigit() }
        // Example: raw "0712 345" with code "44" gives "44712345"; "+44 712" gives "44712". A
        // number already starting with the code is left unchanged.
        return if (hasPlus || cc.isEmpty() || digits.startsWith(cc)) digits else cc + digits.trimStart('0')
    }

    /** Open a chat with a prefilled message. Returns true if it launched. */
    fun open(phoneDigits: String, message: String): Boolean {
        // URLEncoder writes spaces as "+", which would show literally in the message; a real "+"
        // is already "%2B" and is unaffected.
        val txt = URLEncoder.encode(message, "UTF-8").replace("+", "%20")
        val universal = "https://wa.me/$phoneDigits?text=$txt"
        // A platform hook wins and its result is returned as-is; no desktop fallback is tried.
        PlatformHooks.openUrl?.let { return it(universal) }
        // Desktop: use the native WhatsApp app when it's installed; fall back to a
        // browser tab only when the app isn't available.
        val phonePart = if (phoneDigits.isBlank()) "" else "phone=$phoneDigits&"
        if (openDesktopApp("whatsapp://send?$phonePart" + "text=$txt")) return true
        return browse(universal)
    }

    /**
     * Send [file] to a chat. When a platform share hook is set (PlatformHooks.shareFile)
     * it handles the send. Otherwise, on Windows only, the file is put on the clipboard
     * and the chat is opened in the WhatsApp desktop app with [caption]; with [autoSend]
     * the file is pasted (Ctrl+V) and sent (Enter). Returns false on other systems or
     * on any failure.
     */
    fun sendFile(phoneDigits: String, file: File, caption: String, autoSend: Boolean): Boolean {
        PlatformHooks.shareFile?.let { return it(phoneDigits, file, caption) }
        val os = System.getProperty("os.name") ?: ""
        // This flow (clipboard-paste + WhatsApp app) is wired for Windows only.
        if (!os.startsWith("Windows")) return false
        // Single quotes in the path are doubled to escape them inside the PowerShell single-quoted
        // string; a non-zero exit aborts with false.
        return try {
            // Put the file on the clipboard so it can be pasted into the chat.
            ProcessBuilder("powershell", "-NoProfile", "-Command",
                "Set-Clipboard -Path '${file.absolutePath.replace("'", "''")}'")
                .start().waitFor().let { if (it != 0) return false }
            val txt = URLEncoder.encode(caption, "UTF-8").replace("+", "%20")
            if (!openDesktopApp("whatsapp://send?phone=$phoneDigits&text=$txt")) return false
            if (!autoSend) return true
            // Give the app time to reach the chat, then paste and send with
            // java.awt.Robot, looked up reflectively so non-desktop targets still build.
            Thread.sleep(4500)
            val robot = Class.forName("java.awt.Robot").getConstructor().newInstance()
            val press = robot.javaClass.getMethod("keyPress", Int::class.javaPrimitiveType)
            val release = robot.javaClass.getMethod("keyRelease", Int::class.javaPrimitiveType)
            val delay = robot.javaClass.getMethod("delay", Int::class.javaPrimitiveType)
            // Ctrl (17) + V (86) pastes the file, then Enter (10) sends it.
            press.invoke(robot, 17); press.invoke(robot, 86)
            // Holds Ctrl+V for 120 ms, then waits 2200 ms for the attachment before pressing
            // Enter; keys go to whichever window has focus.
            delay.invoke(robot, 120)
            release.invoke(robot, 86); release.invoke(robot, 17)
            delay.invoke(robot, 2200)
            press.invoke(robot, 10); release.invoke(robot, 10)
            true
        } catch (t: Throwable) {
            // Any failure, including AWT being absent, is logged and reported as false.
            t.printStackTrace()
            false
        }
    }

    /**
     * Open [url] with the app registered for `whatsapp://`, but only when the Windows
     * registry has a `whatsapp` protocol handler. Otherwise returns false so the
     * caller can fall back to the browser.
     */
    private fun openDesktopApp(url: String): Boolean = try {
        val os = System.getProperty("os.name") ?: ""
        if (!os.startsWith("Windows")) false else {
            val q = ProcessBuilder("reg", "query", "HKCR\\whatsapp").start()
            // Exit code 0 means the handler key exists. rundll32 is started without waiting, so
            // true means launched, not delivered.
            if (q.waitFor() == 0) { ProcessBuilder("rundll32.exe", "url.dll,FileProtocolHandler", url).start(); true } else false
        }
    } catch (_: Throwable) { false }

    private fun browse(url: String): Boolean = try {
        val c = Class.forName("java.awt.Desktop")
        // Headless environments report unsupported, giving false.
        val ok = c.getMethod("isDesktopSupported").invoke(null) as Boolean
        if (ok) {
            c.getMethod("browse", URI::class.java)
                .invoke(c.getMethod("getDesktop").invoke(null), URI(url)); true
        } else false
    } catch (_: Throwable) { false }
}
