package com.zennero.app.data

import java.net.HttpURLConnection
import java.net.URI
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONObject

/**
 * Where this device is, found from its internet connection (an IP lookup),
 * and the time zone the app shows times in. With [auto] on, the place's zone
 * becomes the JVM default zone, so every bill time, the clock and reports
 * follow it even when the device's own zone is set wrong. The lookup's HTTP
 * Date header also gives [clockOffsetMs].
 */
object DeviceLocation {
    const val LOOKUP_URL = "https://geo.example/json"

    class Place(val label: String, val timeZone: String)

    /** The device's own time zone, as it was when the app started. */
    val systemZone: String = TimeZone.getDefault().id

    @Volatile var place: Place? = null
        private set

    /** Server time minus device time (positive = the device clock is behind); null until a lookup answered. */
    @Volatile var clockOffsetMs: Long? = null
        private set

    @Volatile private var autoOn = true

    /** true = show times in the detected place's zone; false = the device's own zone. Saved. */
    var auto: Boolean
        get() = autoOn
        set(value) {
            autoOn = value
            LocalStore.updateConfig(mapOf("geo_auto" to value.toString()))
            applyZone()
        }

    init {
        val cfg = LocalStore.loadConfig()
        autoOn = cfg["geo_auto"] != "false"
        val zone = cfg["geo_zone"].orEmpty()
        if (zone.isNotBlank()) place = Place(cfg["geo_label"].orEmpty(), zone)
        applyZone()
        // One lookup in the background when first used; the settings card can repeat it.
        Thread { refresh() }.apply { isDaemon = true }.start()
    }

    fun activeZone(): String = if (autoOn) place?.timeZone ?: systemZone else systemZone

    /** "UTC+4", "UTC+5:30", "UTC-3" for the zone's offset now. */
    fun offsetText(zone: String): String {
        val ms = TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis())
        val mins = abs(ms) / 60_000
        return "UTC" + (if (ms < 0) "-" else "+") + (mins / 60) + (if (mins % 60 != 0) ":%02d".format(mins % 60) else "")
    }

    /** Looks the place up (blocking); null when there is no answer or no known time zone in it. */
    fun refresh(): Place? {
        try {
            val conn = (URI(LOOKUP_URL).toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; setRequestProperty("Cache-Control", "no-cache")
            }
            val sentAt = System.currentTimeMillis()
            val txt = try {
                if (conn.responseCode != 200) return null
                // The Date header has whole seconds, so the middle of that second is used.
                if (conn.date > 0) clockOffsetMs = conn.date + 500 - (sentAt + System.currentTimeMillis()) / 2
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
            val j = JSONObject(txt)
            val zone = j.optString("timezone")
            if (zone !in TimeZone.getAvailableIDs()) return null
            val label = listOf(j.optString("city"), j.optString("region"), j.optString("country"))
                .filter { it.isNotBlank() }.distinct().joinToString(", ")
            val found = Place(label, zone)
            place = found
            LocalStore.updateConfig(mapOf("geo_label" to label, "geo_zone" to zone))
            applyZone()
            return found
        } catch (_: Exception) { return null }
    }

    fun toHealthJson(): JSONObject = JSONObject()
        .put("place", place?.label ?: "")
        .put("placeZone", place?.timeZone ?: "")
        .put("systemZone", systemZone)
        .put("activeZone", activeZone())
        .put("auto", autoOn)
        .put("clockOffsetMs", clockOffsetMs ?: JSONObject.NULL)

    private fun applyZone() = TimeZone.setDefault(TimeZone.getTimeZone(activeZone()))
}
