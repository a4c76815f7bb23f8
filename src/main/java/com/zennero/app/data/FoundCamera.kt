package com.zennero.app.data

/**
 * A camera found by a network scan.
 */
data class FoundCamera(
    val ip: String,
    val port: Int = 80,
    val maker: String = "IP camera",
    val model: String = "",
    /** "" = ready to use, otherwise a short reason it can't be added. */
    val problem: String = ""
) {
    /**
     * Ids come from the current millisecond, so two cameras built in the same millisecond share an
     * id. Maker must match exactly, and problem is not checked here.
     */
    fun toCamera(name: String, user: String, password: String): IpCamera = when (maker) {
        "Ezviz" -> IpCamera(
            id = "cam_" + System.currentTimeMillis(), name = name, brand = "ezviz",
            ip = ip, port = port, user = user, password = password
        )
        // Dahua: generic URL camera with the CGI snapshot URL.
        "Dahua" -> IpCamera(
            id = "cam_" + System.currentTimeMillis(), name = name, brand = "url",
            ip = ip, port = port, user = user, password = password,
            url = "http://$ip" + (if (port == 80) "" else ":$port") +
                "/cgi-bin/snapshot.cgi"
        )
        // Any other maker is added as a Hikvision camera.
        else -> IpCamera(
            id = "cam_" + System.currentTimeMillis(), name = name, brand = "hikvision",
            ip = ip, port = port, user = user, password = password
        )
    }

}
