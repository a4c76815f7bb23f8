package com.zennero.app.data

data class IpCamera(
    val id: String,
    val name: String,
    val brand: String = BRAND_HIKVISION,
    val ip: String = "",
    val port: Int = 80,
    val user: String = "admin",
    val password: String = "",
    val url: String = "",          // usado quando brand = "url"
    val enabled: Boolean = true,
) {
    /** URL de snapshot: a URL informada ou o caminho ISAPI da câmera. */
    val snapshotUrl: String
        get() = when (brand) {
            // Only BRAND_URL uses url. Every other brand, ezviz included, builds the ISAPI path
            // from ip and port, so an empty ip gives a hostless URL.
            BRAND_URL -> url.trim()
            else -> "http://${ip.trim()}:${port}/ISAPI/Streaming/channels/101/picture"
        }

    companion object {
        const val BRAND_HIKVISION = "hikvision"
        const val BRAND_EZVIZ = "ezviz"
        const val BRAND_URL = "url"
    }
}
