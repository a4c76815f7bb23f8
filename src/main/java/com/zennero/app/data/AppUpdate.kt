/*
 * Checks a remote JSON manifest for a newer release and downloads installers. check() fetches the
 * manifest, picks the entry for the detected platform (Android when AppPaths.dataRoot is set,
 * otherwise a Windows 7 or regular Windows edition), and compares versions with isNewer().
 * download() streams a file into a ".part" sibling and renames it over the target only when the
 * whole body arrived.
 */
package com.zennero.app.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.math.max
import org.json.JSONObject

/**
 * جرء التحديثات المشترك: يقرأ ملف version.json من السحابة ويقارن بالإصدار الحالي.
 * لا يعتمد على Android API.
 */
object AppUpdate {
    const val CURRENT_VERSION = "1.0.42"
    const val VERSION_URL = "https://updates.example/version.json"

    /** يُعتبر Android إذا كان dataRoot مضبوطاً */
    private fun isAndroid() = com.zennero.app.data.AppPaths.dataRoot != null
    private fun isWin7Edition(): Boolean {
        if (isAndroid()) return false
        // A Java version string like "1.8" yields 1, so the check falls through to true; an
        // unparseable version counts as 21.
        val ver = System.getProperty("java.specification.version")?.substringBefore('.')?.toIntOrNull() ?: 21
        if (ver >= 21) {
            val os = System.getProperty("os.name") ?: ""
            return if (!os.startsWith("Windows")) false else ((System.getProperty("os.version") ?: "").substringBefore('.').toIntOrNull() ?: 10) < 10
        }
        return true
    }

    /** مقارنة semver مبسّطة: true لو candidate أحدث من كورنت */
    fun isNewer(candidate: String, current: String): Boolean {
        // Non-numeric or missing parts count as 0, so "1.0" equals "1.0.0" and "1.1" beats
        // "1.0.42" at the second part.
        val a = candidate.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.trim().split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until max(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** يفحص التحديثات؛ يُرجع البيانات لو في نسخة أحدث للمنصّة الحالية، null لغيره/الخطأ */
    fun check(): UpdateInfo? {
        try {
            // The timestamp query parameter and the no-cache header keep intermediaries from
            // serving a stale manifest.
            val conn = (URI("$VERSION_URL?t=${System.currentTimeMillis()}").toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; setRequestProperty("Cache-Control", "no-cache")
            }
            val txt = try {
                // Returning here still runs the finally block, so the connection is always
                // disconnected.
                if (conn.responseCode != 200) return null
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }.trimStart('\uFEFF')
            val j = JSONObject(txt)
            val latest = j.optString("latest")
            val platform = j.optString(when { isAndroid() -> "android"; isWin7Edition() -> "windows7"; else -> "windows" })
            // A blank platform value means the manifest offers no build for this platform, so no
            // update is reported.
            if (latest.isBlank() || platform.isBlank()) return null
            if (!isNewer(latest, CURRENT_VERSION)) return null
            val notes = j.optString("notes").take(300)
            val min = j.optString("minimum")
            // The last argument is true only when a non-blank "minimum" is newer than the running
            // version.
            return UpdateInfo(latest, notes, platform, min.isNotBlank() && isNewer(min, CURRENT_VERSION))
        } catch (_: Exception) { return null }
    }

    /**
     * يحمّل ملف التثبيت في خلفية مؤقتة ثم يستبدل الهدف ذرياً (rename).
     * يتجنّب تثبيت ملف ناقص عند انقطاع الشبكة، ويُظهر التقدم 0..100 عند توفر الحجم.
     */
    fun download(url: String, target: File, onProgress: (Int) -> Unit): Boolean {
        val parsed = URI(url)
        // Only https links on the same host as VERSION_URL are downloaded.
        if (parsed.scheme != "https" || parsed.host != URI(VERSION_URL).host) return false
        val temp = File(target.parentFile, "${target.name}.part")
        val conn = (parsed.toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 60000
        }
        try {
            if (conn.responseCode != 200) return false
            val total = conn.contentLengthLong
            var done = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // For example, 32768 of 65536 bytes gives 50; the callback fires only
                            // when the percentage changes, and never when the length is unknown.
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
            }
            // A body shorter than the declared length is rejected, so the target is left
            // unchanged.
            if (total > 0 && done != total) return false
            target.delete()
            return temp.renameTo(target)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            conn.disconnect()
            // Runs on every exit; after a successful rename nothing remains at the temp path.
            temp.delete()
        }
    }
}
