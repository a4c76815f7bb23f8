package com.zennero.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Ezviz cameras give their snapshot address only over ONVIF (switched on in
 * the Ezviz app): the device service names the media service, whose first
 * profile gives the snapshot URI. User admin, password = verification code.
 */
object EzvizOnvif {

    fun snapshotUrl(cam: IpCamera): String {
        val device = "http://${cam.ip.trim()}:${cam.port}/onvif/device_service"
        val caps = call(device, cam, "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>Media</Category></GetCapabilities>")
        // Cameras that name no separate media service answer media calls on the device service.
        val media = find(caps, "<(?:\\w+:)?Media>.*?<(?:\\w+:)?XAddr>([^<]+)<") ?: device
        val profiles = call(media, cam, "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>")
        val token = find(profiles, "<(?:\\w+:)?Profiles[^>]*\\stoken=\"([^\"]+)\"")
            ?: throw IOException("The Ezviz camera has no video profile.")
        val reply = call(media, cam, "<GetSnapshotUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><ProfileToken>$token</ProfileToken></GetSnapshotUri>")
        return find(reply, "<(?:\\w+:)?Uri>([^<]+)<")?.replace("&amp;", "&")
            ?: throw IOException("The Ezviz camera gave no snapshot address.")
    }

    private fun find(xml: String, pattern: String): String? =
        Regex(pattern, RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)?.trim()

    /** One SOAP 1.2 request with a WS-Security UsernameToken (password digest); returns the reply. */
    private fun call(address: String, cam: IpCamera, body: String): String {
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(nonce + created.toByteArray(Charsets.UTF_8) + cam.password.toByteArray(Charsets.UTF_8))
        val envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header>" +
            "<Security s:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
            "<UsernameToken><Username>${cam.user}</Username>" +
            "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">${B64.encode(digest)}</Password>" +
            "<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">${B64.encode(nonce)}</Nonce>" +
            "<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">$created</Created>" +
            "</UsernameToken></Security></s:Header><s:Body>$body</s:Body></s:Envelope>"
        val conn = try {
            URL(address).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw IOException("This address is not valid.")
        }
        val (code, text) = try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 4_000
            conn.readTimeout = 7_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
            conn.outputStream.use { it.write(envelope.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } catch (e: IOException) {
            throw IOException("Cannot reach the Ezviz camera over ONVIF (${e.message ?: "no answer"}). Switch ONVIF on for it in the Ezviz app and check the IP address and port.")
        } finally {
            conn.disconnect()
        }
        if (code in 200..299) return text
        // ONVIF answers a refused sign-in with a NotAuthorized fault (HTTP 400 or 401).
        if (code == 401 || text.contains("NotAuthorized")) throw IOException("Wrong user name or password for the camera.")
        throw IOException("The Ezviz camera answered with error $code. Switch ONVIF on for it in the Ezviz app.")
    }
}
