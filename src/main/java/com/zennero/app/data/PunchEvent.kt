package com.zennero.app.data

import org.json.JSONObject

/**
 * One punch event. [toJson] leaves out [key] and [day] and adds the device id.
 */
data class PunchEvent(
    val key: String,
    val employeeNo: String,
    val name: String,
    val timeMs: Long,
    val day: String,
    val status: String,
    val mode: String,
) {
    /**
     * The timestamp goes out under "time", not "timeMs". Callers must supply deviceId because the
     * event does not hold it.
     */
    fun toJson(deviceId: String): JSONObject = JSONObject()
        .put("employeeNo", employeeNo)
        .put("name", name)
        .put("time", timeMs)
        .put("status", status)
        .put("mode", mode)
        .put("deviceId", deviceId)
}
