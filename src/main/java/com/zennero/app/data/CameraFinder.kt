package com.zennero.app.data

import com.zennero.app.model.PrinterUtils
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Finds IP cameras on the local network: a TCP sweep for the web port (80)
 * across the local subnets, then each host that answers is asked, without
 * a password, for the Hikvision ISAPI device info and the Dahua device type.
 * A device that knows either path (a 401 sign-in challenge counts) is
 * reported; anything else on port 80 is skipped.
 */
object CameraFinder {

    /** Blocks until the sweep ends (at most about 25 s); onFound runs on pool threads. */
    fun scan(onFound: (FoundCamera) -> Unit) {
        val subnets = PrinterUtils.localSubnets().ifEmpty { listOf("192.168.1") }
        val ips = subnets.flatMap { base -> (1..254).map { "$base.$it" } }
        val pool = Executors.newFixedThreadPool(64)
        for (ip in ips) {
            pool.submit {
                try {
                    Socket().use { it.connect(InetSocketAddress(ip, 80), 600) }
                    identify(ip, 80)?.let(onFound)
                } catch (_: Exception) {}
            }
        }
        pool.shutdown()
        pool.awaitTermination(25, TimeUnit.SECONDS)
        pool.shutdownNow()
    }

    private fun identify(ip: String, port: Int): FoundCamera? {
        val hik = get(ip, port, "/ISAPI/System/deviceInfo")
        if (hik != null && (hik.digest || hik.body.contains("<DeviceInfo"))) {
            // Ezviz is Hikvision-made; it says so in its sign-in realm, server name or device info.
            val ezviz = (hik.body + hik.headers).contains("ezviz", true)
            val model = Regex("<model>([^<]*)</model>").find(hik.body)?.groupValues?.get(1)?.trim().orEmpty()
            if (!ezviz) return FoundCamera(ip, port, "Hikvision", model)
            // Ezviz snapshots go through ONVIF (EzvizOnvif), which is off until switched on in the app.
            val problem = if (onvifOn(ip, port)) "" else "ONVIF is off: switch it on for this camera in the Ezviz app, then search again."
            return FoundCamera(ip, port, "Ezviz", model, problem)
        }
        val dahua = get(ip, port, "/cgi-bin/magicBox.cgi?action=getDeviceType")
        if (dahua != null && (dahua.digest || dahua.body.trimStart().startsWith("type="))) {
            val model = dahua.body.trim().removePrefix("type=").lineSequence().first().trim()
            return FoundCamera(ip, port, "Dahua", model)
        }
        return null
    }

    private class Reply(val body: String, val headers: String, val digest: Boolean)

    /** One GET without credentials; null when the host does not answer HTTP. */
    private fun get(ip: String, port: Int, path: String): Reply? {
        val conn = URL("http://$ip:$port$path").openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 2_000
            conn.readTimeout = 3_000
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val auth = conn.getHeaderField("WWW-Authenticate") ?: ""
            Reply(if (code == 200) body else "", auth + " " + (conn.getHeaderField("Server") ?: ""),
                code == 401 && auth.startsWith("Digest", true))
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** True when the device answers ONVIF GetSystemDateAndTime, which needs no sign-in. */
    private fun onvifOn(ip: String, port: Int): Boolean {
        val conn = URL("http://$ip:$port/onvif/device_service").openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 2_000
            conn.readTimeout = 3_000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
            conn.outputStream.use {
                it.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">" +
                    "<s:Body><GetSystemDateAndTime xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/></s:Body></s:Envelope>").toByteArray())
            }
            conn.responseCode == 200 && conn.inputStream.bufferedReader().use { it.readText() }.contains("SystemDateAndTime")
        } catch (_: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }
}
