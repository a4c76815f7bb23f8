/*
 * Turns the camera settings into three string entries of the local config map and back:
 * cam_enabled holds "1" or "0", cam_list holds a JSON array of camera objects, and cam_mail holds
 * a JSON object with the contacts. load and save use the same keys and field names, so saving and
 * loading gives back the same cameras, except that a blank id comes back as "cam_" plus its index.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Loads and saves camera settings (list, on/off switch, contacts) in the local config store. */
object CameraSettingsStore {

    fun load(): CameraConfig {
        val cfg = LocalStore.loadConfig()
        // A missing key reads as an empty array, and text that is not valid JSON turns the whole
        // list empty, dropping any entries already read.
        val cams = try {
            val arr = JSONArray(cfg["cam_list"] ?: "[]")
            val list = mutableListOf<IpCamera>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, but i still counts them, so a blank id
                // at index 2 becomes "cam_2" even after a skip.
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    IpCamera(
                        id = o.optString("id").ifBlank { "cam_$i" },
                        name = o.optString("name"),
                        brand = o.optString("brand", "hikvision"),
                        ip = o.optString("ip"),
                        port = o.optInt("port", 80),
                        user = o.optString("user", "admin"),
                        password = o.optString("password"),
                        url = o.optString("url"),
                        enabled = o.optBoolean("enabled", true),
                    )
                )
            }
            list
        } catch (e: Exception) { emptyList() }
        // Missing or bad contact JSON gives an empty object, so each contact field reads as an
        // empty string.
        val m = try { JSONObject(cfg["cam_mail"] ?: "{}") } catch (e: Exception) { JSONObject() }
        return CameraConfig(
            enabled = cfg["cam_enabled"] == "1",
            cameras = cams,
            mail = MailSettings(
                to = m.optString("to"),
                botToken = m.optString("tgToken"),
                chatId = m.optString("tgChat"),
            ),
        )
    }

    fun save(cfg: CameraConfig) {
        val arr = JSONArray()
        for (c in cfg.cameras) {
            arr.put(
                JSONObject()
                    .put("id", c.id).put("name", c.name).put("brand", c.brand)
                    .put("ip", c.ip).put("port", c.port).put("user", c.user)
                    .put("password", c.password).put("url", c.url).put("enabled", c.enabled)
            )
        }
        val m = cfg.mail
        val mail = JSONObject().put("to", m.to).put("tgToken", m.botToken).put("tgChat", m.chatId)
        LocalStore.updateConfig(
            mapOf(
                "cam_enabled" to if (cfg.enabled) "1" else "0",
                "cam_list" to arr.toString(),
                "cam_mail" to mail.toString(),
            )
        )
    }
}
