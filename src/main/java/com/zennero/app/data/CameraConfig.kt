package com.zennero.app.data

/** Camera settings: the on/off switch, the camera list and the mail/Telegram contacts. */
data class CameraConfig(
    val enabled: Boolean = false,
    val cameras: List<IpCamera> = emptyList(),
    val mail: MailSettings = MailSettings(),
)
